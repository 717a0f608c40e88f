package nl.dorvolio.syrira.pvm.xml.conversion;

import java.io.File;
import java.util.List;

/**
 * Default {@link CSVRowFactory}: a plain {@link CSVRow} of the labels and cells.
 */
public class CSVRowFactoryImpl implements CSVRowFactory {

	@Override
	public CSVRow createNewRow(File csvFile, int lineNumber, List<String> columnNames, String[] values,
			String separator, String quote) {
		return new CSVRow(columnNames, values);
	}
}
