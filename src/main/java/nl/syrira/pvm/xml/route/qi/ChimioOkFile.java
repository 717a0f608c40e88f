package nl.syrira.pvm.xml.route.qi;

import java.io.File;

import nl.dorvolio.syrira.pvm.xml.conversion.CSVRow;

/**
 * Read plain file names from the control file
 * 
 * 
 */
public class ChimioOkFile extends BaseControlFile {

	public ChimioOkFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote, boolean addMissingOKFile) {
		super(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
	}

	/**
	 * Setting the regex after the rows are read is fine, because it is only used when
	 * getBatchContent sorts. A null regex disables sorting.
	 */
	public ChimioOkFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote, String patientFileRegex,
			boolean addMissingOKFile) {
		this(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
		this.patientFileRegex = patientFileRegex;
	}

	/**
	 * @param row
	 *            input row
	 * @return the value of the "filename" column
	 */
	@Override
	protected String rowToFilename(CSVRow row) {
		// Pick up element by name
		return row.getValue("filename");
	}

}
