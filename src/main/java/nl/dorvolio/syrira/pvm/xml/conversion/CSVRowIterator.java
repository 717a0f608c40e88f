package nl.dorvolio.syrira.pvm.xml.conversion;

import java.io.IOException;
import java.util.Iterator;

/**
 * Iterates the data lines of a CSV file as {@link CSVRow}s; configured by setters before the first read.
 */
public interface CSVRowIterator extends Iterator<CSVRow> {

	void closeCsvInput() throws IOException;

	/**
	 * @return the first header label in which the regular expression is found, or null
	 */
	String findColumnByRegEx(String regex);

	/** @param separator a regular expression; null means ";" */
	void setSeparator(String separator);

	/** @param quote the quote string; null means a double quote */
	void setQuote(String quote);

	void setRowFactory(CSVRowFactory rowFactory);

	void setFirstLineForColumnLabels(boolean firstLineForColumnLabels);

	String getQuote();

	String getSeparator();
}
