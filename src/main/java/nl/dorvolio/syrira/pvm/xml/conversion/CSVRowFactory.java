package nl.dorvolio.syrira.pvm.xml.conversion;

import java.io.File;
import java.util.List;

/**
 * Creates the {@link CSVRow} for each data line read by a {@link CSVRowIterator}.
 */
public interface CSVRowFactory {

	/**
	 * @param lineNumber 1-based physical line number (a header is line 1)
	 * @param columnNames the header labels, or null without a header
	 */
	CSVRow createNewRow(File csvFile, int lineNumber, List<String> columnNames, String[] values, String separator,
			String quote);
}
