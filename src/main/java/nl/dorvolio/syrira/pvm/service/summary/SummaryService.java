/*
 * Builds a one-line run summary of input name, record count and error count, reporting zero for
 * both without a result.
 */
package nl.dorvolio.syrira.pvm.service.summary;

import nl.dorvolio.syrira.pvm.ProcessingResult;

/**
 * Produces the summary of a run.
 */
public class SummaryService {

	public String summarize(String inputName, ProcessingResult result) {
		return "PVM " + inputName + ": " + (result == null ? 0 : result.getRecordCount())
				+ " records, " + (result == null ? 0 : result.getErrors().size()) + " errors";
	}
}
