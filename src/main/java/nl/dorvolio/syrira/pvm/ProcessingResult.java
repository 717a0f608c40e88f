package nl.dorvolio.syrira.pvm;

import java.util.List;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * The outcome of one processing run: the validation errors found.
 */
public interface ProcessingResult {

	void addErrorDesc(ValidationDescription description);

	/** The reported errors, sorted. */
	List<ValidationDescription> getErrors();

	boolean hasFatalErrors();

	/** Counts a record read from the input. */
	void addRecord();

	int getRecordCount();
}
