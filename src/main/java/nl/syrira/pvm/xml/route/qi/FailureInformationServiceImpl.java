/*
 * Builds a FailureInformationBean from the shared wizardState. The report location, application
 * version and upload message are copied straight across, while createEncodedReport loads the
 * report into a two-element {encoding, content} array. XML reports go through SanitizedXmlReport
 * as "text/xml", and other reports are read whole and Base64-encoded. setWizardState must be
 * called first, since getFailureInformation dereferences wizardState directly.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.SneakyThrows;
import nl.dorvolio.syrira.pvm.gui.WizardState;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Collects failure information, including the processing report
 * 
 * 
 */
public class FailureInformationServiceImpl implements FailureInformationService {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(FailureInformationServiceImpl.class);
	/**
	 * Static final fallback
	 */
	private final static String[] NULLIES = { null, null };

	/**
	 * Source of the report location and application info
	 */
	private WizardState wizardState;

	public FailureInformationServiceImpl() {
		super();
	}

	@Override
	public FailureInformationBean getFailureInformation(File input) {
		FailureInformationBean info = new FailureInformationBean();
		info.setReportLocation(wizardState.getReportLocation());
		// Index 0 holds the encoding and index 1 the content; both are null when no usable report
		// exists.
		String[] encodedReport = createEncodedReport();
		info.setReport(encodedReport[1]);
		info.setReportEncoding(encodedReport[0]);
		info.setAppVersion(wizardState.getAppInfo().getAppVersion());
		info.setUploadErrorMessage(wizardState.getUploadingMsg());
		return info;
	}

	/**
	 * Prepare
	 * 
	 * @return the encoding and the content that is to be transmitted
	 */
	@SneakyThrows
	protected String[] createEncodedReport() {
		// The shared static array is returned; callers only read from it.
		if (wizardState == null)
			return NULLIES;
		String reportLocation = wizardState.getReportLocation();
		if (reportLocation == null)
			return NULLIES;
		File report = new File(reportLocation);
		// XML handling is decided from the original path, so a "_fif" fallback for an XML report
		// is also treated as XML.
		boolean xmlReport = FilenameUtils.isExtension(reportLocation, new String[] { "xml", "XML" });

		// fall back to the alternative report for missing or empty files
		if (!report.exists() || !report.isFile() || report.length() == 0) {
			// The suffix is added to the full path, so "out/report.xml" falls back to
			// "out/report.xml_fif".
			File altReport = new File(reportLocation + "_fif");
			if (altReport.exists() && altReport.isFile() && altReport.length() > 0) {
				report = altReport;
			}
		}
		// maximum size
		if (report.exists() && report.isFile() && report.length() > 10 && report.length() < 2097152) {
			if (xmlReport) {
				SanitizedXmlReport sanitizedXml = new SanitizedXmlReport(report);
				return new String[] { "text/xml", sanitizedXml.asText() };
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				// try-with-resources closes the stream even when copying fails.
				try (FileInputStream in = (new FileInputStream(report))) {
					IOUtils.copy(in, buf);
				}
				return new String[] { "base64", Base64.encodeBase64String(buf.toByteArray()) };
			} catch (IOException e) {
				LOGGER.debug("Exception reading report: " + report.getPath() + ", " + report.length() + ", "
						+ report.lastModified());
			}
		} else {
			LOGGER.warn("Not handling report: " + reportLocation + ", " + report.length() + ", "
					+ report.lastModified());
		}
		return NULLIES;
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

}
