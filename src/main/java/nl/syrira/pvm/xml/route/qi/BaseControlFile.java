package nl.syrira.pvm.xml.route.qi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import nl.dorvolio.syrira.pvm.xml.conversion.CSVRow;
import nl.dorvolio.syrira.pvm.xml.conversion.CSVRowIteratorImpl;

/**
 * Reads a csv control file listing the files of a batch; subclasses decide
 * how a row maps to a file name.
 * 
 * 
 */
class BaseControlFile {

	/**
	 * Set while reading the csv content
	 */
	boolean contentValid = false;

	/**
	 * For sorting files
	 */
	public static final String DEFAULT_PATIENT_FILE_REGEX = "(?i).*_patient_.*";

	/**
	 * Rows read from the control file
	 */
	List<CSVRow> rows = new ArrayList<CSVRow>();

	/**
	 * We need to remember the controlling file in case the files are not
	 * fully-qualified paths
	 */
	File me;
	/**
	 * Matched against the whole file name; the (?i) and surrounding .* make it a case-insensitive
	 * "contains _patient_".
	 */
	String patientFileRegex = DEFAULT_PATIENT_FILE_REGEX;

	/**
	 * Whether or not the controlling file should be in the result
	 */
	boolean addMissingOK = true;

	/**
	 * Patient rank
	 */
	private int patientFileRank = 0;

	/**
	 * Rank of all other files
	 */
	private int otherFileRank = 9;

	/**
	 * Available for extension or instantiation
	 */
	BaseControlFile() {
		super();
	}

	/**
	 * By default, simply read all rows
	 */
	public BaseControlFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote, boolean addMissingOKFile) {
		super();
		me = input;
		addMissingOK = addMissingOKFile;
		// Rows are read here, before any subclass constructor body runs.
		readCsvContent(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
	}

	/**
	 * Read the rows; the content is marked invalid if no rows were read or
	 * closing the input fails
	 * 
	 * @param input
	 *            name
	 * @param charsetName
	 *            the character set encoding of the csv file
	 * @param separator
	 *            a descriptor in regex
	 * @param firstLineForColumnLabels
	 *            is what it is
	 * @param quote
	 *            the descriptor
	 */
	protected void readCsvContent(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote, boolean addMissingOKFile) {
		// Set again so that subclasses using the no-arg constructor get the same state. Rows are
		// appended, so a second call adds to the first.
		this.me = input;
		this.addMissingOK = addMissingOKFile;
		CSVRowIteratorImpl rows = new CSVRowIteratorImpl(input, charsetName, true);

		try {
			rows.setSeparator(separator);
			rows.setQuote(quote);
			rows.setFirstLineForColumnLabels(firstLineForColumnLabels);
			while (rows.hasNext()) {
				// The local iterator shadows the field; this.rows is the accumulated list.
				this.rows.add(rows.next());
			}
		} finally {
			try {
				rows.closeCsvInput();
				// Only reached after a successful close. An empty file or a failed close marks the
				// content invalid, and an exception while reading still propagates after closing.
				contentValid = !this.rows.isEmpty();
			} catch (IOException ioe) {
				contentValid = false;
			}
		}
	}

	/**
	 * @return the list of files
	 */
	public List<File> getBatchContent() {
		// Empty or unclosable input fails here, not in the constructor.
		if (!contentValid) {
			throw new IllegalStateException("Malformed content in " + (me != null ? me.getPath() : "[null]"));
		}

		List<File> r = new ArrayList<File>();
		for (CSVRow row : rows) {
			File f = rowToFile(row);
			if (f != null)
				r.add(f);
		}
		return reviewedFileList(r);
	}

	/**
	 * Subclasses can override this method to get the full list and to filter it
	 * before it goes into the processing pipeline
	 * 
	 * @param files
	 *            the result from invoking {@link #getBatchContent()}
	 * @return the filtered list
	 */
	protected List<File> reviewedFileList(List<File> files) {
		// useful default implementation: Sort the list before going out the
		// door
		if (patientFileRegex != null) {
			// Collections.sort is stable, so files of equal rank keep their row order. With the
			// defaults, patient files (rank 0) precede others (rank 9). A null regex keeps row
			// order.
			Collections.sort(files, createComparator(patientFileRegex, getPatientFileRank(), getOtherFileRank()));
		}

		// For simplicity, we pull the file with us
		boolean includesControl = false;
		// A match on the name alone counts, even for a file in another directory.
		for (File f : files) {
			if (f.getName().equals(me.getName()) || f.equals(me)) {
				includesControl = true;
				break;
			}
		}

		// Control file goes at the end of the list
		if (!includesControl && addMissingOK) {
			// Added after sorting, so the control file always ends up last whatever its rank.
			files.add(me);
		}

		return files;
	}

	protected Comparator<File> createComparator(final String patientFileRegex, final int patientFileRank, final int defaultRank) {
		return new Comparator<File>() {
			Pattern pattern = Pattern.compile(patientFileRegex);

			@Override
			public int compare(File f1, File f2) {
				final int rank1 = rank(f1.getName());
				final int rank2 = rank(f2.getName());
				return rank1 - rank2;
			}

			/**
			 * @param n
			 *            a file name
			 * @return the rank
			 */
			private int rank(String n) {
				return pattern.matcher(n).matches() ? patientFileRank : defaultRank;
			}
		};
	}

	/**
	 * Create a file in the same directory as the control file, if the filename
	 * is not fully-qualified
	 * 
	 * @param row
	 *            input row
	 * @return the file
	 */
	protected File rowToFile(CSVRow row) {
		String filename = rowToFilename(row);
		if (filename == null)
			return null;
		File f = new File(filename);
		if (me.getParentFile() != null) {
			File candidate = new File(me.getParentFile(), filename);
			// The path beside the control file wins unless only the plain path exists.
			if (candidate.exists() || !f.exists())
				f = candidate;
		}
		return f;
	}

	/**
	 * @param row
	 *            input row
	 * @return null by default
	 */
	protected String rowToFilename(CSVRow row) {
		return null; // do nothing by default
	}

	public void setPatientFileRank(int patientFileRank) {
		this.patientFileRank = patientFileRank;
	}

	public void setOtherFileRank(int otherFileRank) {
		this.otherFileRank = otherFileRank;
	}

	public int getOtherFileRank() {
		return otherFileRank;
	}

	public int getPatientFileRank() {
		return patientFileRank;
	}

}
