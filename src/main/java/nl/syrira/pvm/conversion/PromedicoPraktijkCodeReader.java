/*
 * Reads a practice code from the first data row of a CSV file, by default PRAKTIJK.csv, in a given
 * folder. The file is found by exact name, or else by a case-insensitive scan that must find
 * exactly one file. The header line supplies column labels, and the value comes from the
 * configured column, or from a label matched by regex. IOExceptions are logged and leave the
 * stored code unchanged, while failure to resolve the file propagates as RuntimeException.
 * copyProperties takes separator and quote from another iterator and must run before reading,
 * since createIterator applies them.
 */
package nl.syrira.pvm.conversion;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import nl.dorvolio.syrira.pvm.xml.conversion.CSVRow;
import nl.dorvolio.syrira.pvm.xml.conversion.CSVRowFactoryImpl;
import nl.dorvolio.syrira.pvm.xml.conversion.CSVRowIterator;
import nl.dorvolio.syrira.pvm.xml.conversion.CSVRowIteratorImpl;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

public class PromedicoPraktijkCodeReader {

	private static final Logger LOGGER = Logger.getLogger(PromedicoPraktijkCodeReader.class);

	/**
	 * Null until a read succeeds; a failed read keeps the previous value.
	 */
	private String praktijkAGBCode;

	private String praktijkCSV = "PRAKTIJK.csv";

	private String charsetName = "UTF-8";

	private String separator;

	private String quote;

	protected String praktijkAGBCodeColumn = "AGBCODE";

	public void readPraktijkAGBCode(String folder) {
		try {
			CSVRowIterator iterator = createIterator(folder);

			// The inner finally closes the CSV input even when reading the code throws.
			try {
				praktijkAGBCode = readPraktijkCode(iterator);
			} finally {
				iterator.closeCsvInput();
			}
		} catch (IOException ioe) {
			LOGGER.warn("While looking for the praktijkAGBCode: " + ioe.getMessage(), ioe);
		}
	}

	public String readPraktijkCode(CSVRowIterator iterator) throws IOException {

		// Only the first data row is read; an empty file gives null.
		if (iterator.hasNext()) {
			CSVRow row = iterator.next();
			String agb = null;
			try {
				agb = row.getValue(praktijkAGBCodeColumn);

			} catch (NullPointerException npe) {
				String label = iterator.findColumnByRegEx(praktijkAGBCodeColumn);
				LOGGER.debug("Not finding a column named " + praktijkAGBCodeColumn + ", alternative by regexp is "
						+ label);
				// With no regex match, null is returned.
				if (label != null) {
					agb = row.getValue(label);
				}
			}
			return agb;
		}
		return null;
	}

	private CSVRowIterator createIterator(String folder) {
		File praktijk = resolvePraktijkFile(folder, praktijkCSV);
		CSVRowIterator iterator = new CSVRowIteratorImpl(praktijk, charsetName);
		iterator.setSeparator(separator);
		iterator.setQuote(quote);
		iterator.setRowFactory(new CSVRowFactoryImpl());
		// The header supplies the labels that getValue looks up by name.
		iterator.setFirstLineForColumnLabels(true);
		return iterator;
	}

	private File resolvePraktijkFile(String folder, String name) {
		File csv = new File(folder, praktijkCSV);
		if (csv.exists() && csv.canRead()) {
			return csv;
		}
		LOGGER.debug("File " + name + " not found, reverting to folder scan in " + folder);

		File dir = new File(folder);

		if (!dir.isDirectory()) {
			throw new RuntimeException("Cannot find " + name + " in " + folder);
		}
		// The cast picks the FileFilter overload of listFiles, since IOFileFilter implements both
		// filter interfaces.
		File[] hits = dir.listFiles((java.io.FileFilter) FileFilterUtils.and(new IOFileFilter[] { FileFilterUtils.fileFileFilter(),
				FileFilterUtils.nameFileFilter(name, IOCase.INSENSITIVE) }));
		// hits is null when the folder cannot be listed; zero or several matches fall through to
		// the exception, which lists them.
		if (hits != null && hits.length == 1) {
			return hits[0];
		}

		throw new RuntimeException("Scanning " + folder + " for " + name + " failed: " + Arrays.toString(hits));

	}

	public String getPraktijkAGBCode() {
		return praktijkAGBCode;
	}

	public void setPraktijkCSV(String praktijkCSV) {
		this.praktijkCSV = praktijkCSV;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setPraktijkAGBCodeColumn(String praktijkAGBCodeColumn) {
		this.praktijkAGBCodeColumn = praktijkAGBCodeColumn;
	}

	public void copyProperties(CSVRowIterator rows) {
		setQuote(rows.getQuote());
		setSeparator(rows.getSeparator());

	}
}
