/*
 * Mutable session state passed between wizard steps: the chosen input, report and output
 * locations, app info, upload message, and the outcomes of pre-processing, validation and sending.
 * The copy constructor starts a new state from an earlier one. It keeps the selection, the
 * locations, the app info and the upload message, and leaves every step outcome at its default of
 * false, null or 0.
 */
package nl.dorvolio.syrira.pvm.gui;

import java.io.File;

import nl.dorvolio.syrira.pvm.core.AppInfo;

/**
 * The state of a PVM session: the selected input file, the report, the app info and the results of the steps.
 */
public class WizardState {

	private File selectedFile;
	private String reportLocation;
	private String outputLocation;
	/**
	 * The copy constructor shares this object by reference, so a name or version changed through
	 * one state also shows in its copy.
	 */
	private AppInfo appInfo = new AppInfo();
	private String uploadingMsg;
	private boolean preProcessingSuccess;
	private String preProcessingMessageKey;
	private int sendingResult;
	private int validationResult;

	public WizardState() {
	}

	public WizardState(WizardState other) {
		selectedFile = other.selectedFile;
		reportLocation = other.reportLocation;
		outputLocation = other.outputLocation;
		appInfo = other.appInfo;
		uploadingMsg = other.uploadingMsg;
	}

	public File getSelectedFile() {
		return selectedFile;
	}

	public void setSelectedFile(File selectedFile) {
		this.selectedFile = selectedFile;
	}

	public String getReportLocation() {
		return reportLocation;
	}

	public void setReportLocation(String reportLocation) {
		this.reportLocation = reportLocation;
	}

	/** The pack (or output file) of the last run. */
	public String getOutputLocation() {
		return outputLocation;
	}

	public void setOutputLocation(String outputLocation) {
		this.outputLocation = outputLocation;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public String getUploadingMsg() {
		return uploadingMsg;
	}

	public void setUploadingMsg(String uploadingMsg) {
		this.uploadingMsg = uploadingMsg;
	}

	/**
	 * This class has only setters for the pre-processing fields, so their values can be read only
	 * through other code that holds them.
	 */
	public void setPreProcessingSuccess(boolean preProcessingSuccess) {
		this.preProcessingSuccess = preProcessingSuccess;
	}

	public void setPreProcessingMessageKey(String preProcessingMessageKey) {
		this.preProcessingMessageKey = preProcessingMessageKey;
	}

	public int getSendingResult() {
		return sendingResult;
	}

	public void setSendingResult(int sendingResult) {
		this.sendingResult = sendingResult;
	}

	public int getValidationResult() {
		return validationResult;
	}

	public void setValidationResult(int validationResult) {
		this.validationResult = validationResult;
	}
}
