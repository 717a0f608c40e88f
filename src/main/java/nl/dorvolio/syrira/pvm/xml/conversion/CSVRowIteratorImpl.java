/*
 * Reads a CSV file as rows: the file opens on the first read, an optional header line becomes the
 * column labels, and each later line is split into cells and passed with its line number to the
 * row factory. hasNext keeps one row of lookahead in nextRow for next to hand out, and after
 * closeCsvInput reads stop.
 */
package nl.dorvolio.syrira.pvm.xml.conversion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a CSV file line by line (lazily, on the first call) and hands every data line to the {@link CSVRowFactory}.
 * Cells are split on the separator regex, except inside quotes; surrounding quotes are removed and doubled quotes
 * undoubled. With a header, the first line holds the column labels.
 */
public class CSVRowIteratorImpl implements CSVRowIterator {

	private final File file;
	private final String charsetName;
	private final boolean skipEmptyLines;
	private String separator = ";";
	/**
	 * Compiled from separator; setSeparator replaces both together so split always uses the
	 * current separator.
	 */
	private Pattern separatorPattern = Pattern.compile(separator);
	private String quote = "\"";
	private boolean firstLineForColumnLabels;
	private CSVRowFactory rowFactory = new CSVRowFactoryImpl();

	private BufferedReader in;
	/**
	 * Set by closeCsvInput so readLine returns null instead of reopening the file after in is
	 * cleared.
	 */
	private boolean closed;
	/**
	 * Counts lines read, the header and skipped empty lines included, so a row's number is its
	 * 1-based line in the file.
	 */
	private int lineNumber;
	private List<String> columnNames;
	private CSVRow nextRow;

	/**
	 * @param skipEmptyLines whether empty lines are left out instead of giving a row with one empty cell
	 */
	public CSVRowIteratorImpl(File file, String charsetName, boolean skipEmptyLines) {
		this.file = file;
		this.charsetName = charsetName == null ? "UTF-8" : charsetName;
		this.skipEmptyLines = skipEmptyLines;
	}

	public CSVRowIteratorImpl(File file, String charsetName) {
		this(file, charsetName, true);
	}

	private String readLine() {
		try {
			if (in == null) {
				if (closed) {
					return null;
				}
				in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
			}
			String line = in.readLine();
			if (line != null && ++lineNumber == 1 && line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			return line;
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file, e);
		}
	}

	/**
	 * Example with ";" and a double quote: a;"b;c";d gives a, b;c and d, since the cut after "b is
	 * skipped for its odd quote count and the next cut starts at the same place.
	 */
	private String[] split(String line) {
		List<String> cells = new ArrayList<String>();
		Matcher m = separatorPattern.matcher(line);
		int start = 0;
		while (m.find()) {
			String cell = line.substring(start, m.start());
			if (quote.isEmpty() || StringUtils.countMatches(cell, quote) % 2 == 0) {
				cells.add(unquote(cell));
				start = m.end();
			}
		}
		// The last piece is always added, so an empty line gives one empty cell and a;b; ends in
		// an empty cell.
		cells.add(unquote(line.substring(start)));
		return cells.toArray(new String[cells.size()]);
	}

	private String unquote(String cell) {
		int q = quote.length();
		// Needs a quote at both ends, so a lone quote stays as it is; "x""y" becomes x"y.
		if (q > 0 && cell.length() >= 2 * q && cell.startsWith(quote) && cell.endsWith(quote)) {
			return cell.substring(q, cell.length() - q).replace(quote + quote, quote);
		}
		return cell;
	}

	private void readHeader() {
		// Runs only before any line is read, so the header flag must be set before the first
		// hasNext or findColumnByRegEx; an empty file leaves an empty label list.
		if (firstLineForColumnLabels && columnNames == null && lineNumber == 0) {
			String line = readLine();
			columnNames = new ArrayList<String>();
			if (line != null) {
				for (String label : split(line)) {
					columnNames.add(label);
				}
			}
		}
	}

	@Override
	public boolean hasNext() {
		readHeader();
		while (nextRow == null) {
			String line = readLine();
			if (line == null) {
				return false;
			}
			if (!(skipEmptyLines && line.isEmpty())) {
				nextRow = rowFactory.createNewRow(file, lineNumber, columnNames, split(line), separator, quote);
			}
		}
		return true;
	}

	@Override
	public CSVRow next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		CSVRow row = nextRow;
		nextRow = null;
		return row;
	}

	@Override
	public void closeCsvInput() throws IOException {
		closed = true;
		if (in != null) {
			try {
				in.close();
			} finally {
				in = null;
			}
		}
	}

	@Override
	public String findColumnByRegEx(String regex) {
		readHeader();
		if (columnNames != null) {
			Pattern p = Pattern.compile(regex);
			for (String label : columnNames) {
				if (p.matcher(label).find()) {
					return label;
				}
			}
		}
		return null;
	}

	@Override
	public void setSeparator(String separator) {
		this.separator = separator == null ? ";" : separator;
		this.separatorPattern = Pattern.compile(this.separator);
	}

	@Override
	public void setQuote(String quote) {
		this.quote = quote == null ? "\"" : quote;
	}

	@Override
	public void setRowFactory(CSVRowFactory rowFactory) {
		this.rowFactory = rowFactory;
	}

	@Override
	public void setFirstLineForColumnLabels(boolean firstLineForColumnLabels) {
		this.firstLineForColumnLabels = firstLineForColumnLabels;
	}

	@Override
	public String getQuote() {
		return quote;
	}

	@Override
	public String getSeparator() {
		return separator;
	}
}
