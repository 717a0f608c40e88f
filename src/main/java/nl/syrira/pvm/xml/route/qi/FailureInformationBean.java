/*
 * Mutable holder for the outcome of a failed run: validation and sending result codes, upload
 * error message, report location, report text with its encoding, and application version. The
 * encoding starts as "base64". toString shows only the version, both codes and the location,
 * leaving out the report text and the message.
 */
package nl.syrira.pvm.xml.route.qi;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Information about a failed processing run
 * 
 * 
 */
public class FailureInformationBean {

	/**
	 * Int results stay 0 until set, so 0 cannot be told apart from never set.
	 */
	private int validationResult;
	private String uploadErrorMessage;
	private int sendingResult;

	private String reportLocation;
	private String reportContent;
	private String appVersion;
	private String reportEncoding;

	public FailureInformationBean() {
		super();
		// FailureInformationServiceImpl overwrites this with the encoding it actually used, which
		// can be null when no report was read.
		reportEncoding = "base64";
	}

	/**
	 * The report accessors read and write reportContent; no decoding happens here.
	 */
	public String getReport() {
		return reportContent;
	}

	public void setReport(String report) {
		this.reportContent = report;
	}

	public void setReportEncoding(String reportEncoding) {
		this.reportEncoding = reportEncoding;
	}

	public String getReportEncoding() {
		return reportEncoding;
	}

	public String getReportLocation() {
		return reportLocation;
	}

	public void setReportLocation(String reportLocation) {
		this.reportLocation = reportLocation;
	}

	public void setValidationResult(int validationResult) {
		this.validationResult = validationResult;
	}

	public int getValidationResult() {
		return validationResult;
	}

	public void setSendingResult(int sendingResult) {
		this.sendingResult = sendingResult;
	}

	public int getSendingResult() {
		return sendingResult;
	}

	public void setUploadErrorMessage(String uploadErrorMessage) {
		this.uploadErrorMessage = uploadErrorMessage;
	}

	public String getUploadErrorMessage() {
		return uploadErrorMessage;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("pvm:", appVersion).append("vr:", validationResult).append("sr:", sendingResult).append("rl:", reportLocation)
				.toString();
	}

}
