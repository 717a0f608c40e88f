/*
 * Control file whose CSV rows name their file by the first column; all reading and batching is
 * inherited from BaseControlFile.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.File;

import nl.dorvolio.syrira.pvm.xml.conversion.CSVRow;

public class ZenzyControlFile extends BaseControlFile {

	@Override
	protected String rowToFilename(CSVRow row) {
		return row.getValue(0);
	}

	public ZenzyControlFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote,
			boolean addMissingOKFile) {
		super(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
	}

	public ZenzyControlFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels, String quote,
			String patientFileRegex, boolean addMissingOKFile) {
		this(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
		// patientFileRegex is assigned only after the delegated parent constructor has returned.
		this.patientFileRegex = patientFileRegex;
	}

}
