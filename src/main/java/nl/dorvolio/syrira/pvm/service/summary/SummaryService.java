package nl.dorvolio.syrira.pvm.service.summary;

import nl.dorvolio.syrira.pvm.ProcessingResult;

/**
 * Produces the summary of a run.
 */
public class SummaryService {

	public String summarize(String inputName, ProcessingResult result) {
		return new StringBuilder("PVM ").append(inputName).append(": ").append(result == null ? 0 : result.getRecordCount())
				.append(" records, ").append(result == null ? 0 : result.getErrors().size()).append(" errors").toString();
	}
}
