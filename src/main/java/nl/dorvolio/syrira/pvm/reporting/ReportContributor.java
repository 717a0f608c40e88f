package nl.dorvolio.syrira.pvm.reporting;

import java.util.Map;

/**
 * Adds data to the report.
 */
public interface ReportContributor {

	/**
	 * @param reportContext the report's data, to add to
	 * @return the key used
	 */
	String addContribution(Map<String, Object> reportContext);
}
