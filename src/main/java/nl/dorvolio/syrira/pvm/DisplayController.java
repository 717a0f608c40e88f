package nl.dorvolio.syrira.pvm;

import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;

/**
 * The user interface of a PVM run (console or Swing): shows errors, asks to confirm sending and launches processing.
 */
public interface DisplayController {

	void showError(String errorMsg);

	void showGenericError(String msg, String cause);

	void showTechError(String msg, String cause);

	boolean confirmSend(ProcessingResult processingResult);

	int getExitCodeOnAbort();

	/**
	 * Runs the program for the given files.
	 * @return the exit code
	 */
	Integer launch(String files, boolean singleInstanceCheck);

	void setFilePreProcessor(FileSelectionPreProcessor filePreProcessor);
}
