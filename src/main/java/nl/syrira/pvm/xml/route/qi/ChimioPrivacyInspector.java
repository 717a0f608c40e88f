package nl.syrira.pvm.xml.route.qi;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.dorvolio.syrira.pvm.xml.conversion.CSVRow;
import nl.dorvolio.syrira.pvm.xml.conversion.CSVRowIteratorImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get the identifiers for this person from the csv file
 * 
 * 
 */
public class ChimioPrivacyInspector extends PrivacyInspector {

	/**
	 * Log
	 */
	private static Log LOGGER = LogFactory.getLog(ChimioPrivacyInspector.class);

	/**
	 * 'Constants'
	 */
	private String charsetName = "UTF-8";
	/**
	 * Defaults for reading the patient csv: semicolon-separated UTF-8 with a header row.
	 */
	private String separator = ";";
	private boolean firstLineForColumnLabels = true;
	private String quote = "\"";

	private String pathToPatientFile = null;
	private String ippLabel = "hash_0";
	private String mrnLabel = "mrn";
	private String csvLabelID = "pat_id";
	private String csvLabelIPP = "pat_ipp";

	public ChimioPrivacyInspector() {
		super();
	}

	@Override
	protected Set<String> sensitiveStrings(Map<String, String> sourceValues) {
		// An mrn entry takes precedence over an ipp entry; with neither, null is returned.
		if (sourceValues.containsKey(mrnLabel))
			return super.sensitiveStrings(sourceValues);
		else
		// by assumption
		if (sourceValues.containsKey(ippLabel)) {
			String pat = sourceValues.get(ippLabel);
			// The patient file is read anew on every call.
			return retrievePatientSensitiveStrings(getPatientFile(), pat);
		}

		return null;
	}

	/**
	 * @param patientFile
	 *            pathToPatientFile
	 * @param pat
	 *            the patient id to look up
	 * @return the sensitive strings of the patient, or null if the patient is
	 *         not found
	 */
	private Set<String> retrievePatientSensitiveStrings(File patientFile, String pat) {
		// Null means nothing was found: no file, an unreadable file, or no matching row.
		if (patientFile == null || !patientFile.exists() || !patientFile.canRead()) {
			// do nothing
			return null;
		}
		CSVRowIteratorImpl rows = new CSVRowIteratorImpl(getPatientFile(), charsetName, true);
		rows.setQuote(quote);
		rows.setSeparator(separator);
		HashSet<String> result = new HashSet<String>();
		try {
			rows.setSeparator(separator);
			rows.setQuote(quote);
			rows.setFirstLineForColumnLabels(firstLineForColumnLabels);
			while (rows.hasNext()) {
				CSVRow row = rows.next();
				// id test
				if (pat.equals(row.getValue(csvLabelID))) {
					String ipp = row.getValue(csvLabelIPP);
					// A found patient whose ipp is missing or has 4 characters or fewer gives an
					// empty set, not null.
					if (ipp != null && ipp.length() > 4)
						result.add(ipp);
					return result;
				}
			}
		} finally {
			try {
				rows.closeCsvInput();
			} catch (IOException ioe) {
				LOGGER.error("Huh?!", ioe);
			}
		}
		return null;
	}

	/**
	 * @return the patient file, or null if no path is set
	 */
	private File getPatientFile() {
		if (pathToPatientFile == null)
			return null;
		return new File(pathToPatientFile);
	}

	/**
	 * @param pathToPatientFile
	 *            the path to the patient file
	 */
	public void setPathToPatientFile(String pathToPatientFile) {
		this.pathToPatientFile = pathToPatientFile;
	}

	public void setCsvLabelID(String csvLabelID) {
		this.csvLabelID = csvLabelID;
	}

	public void setCsvLabelIPP(String csvLabelIPP) {
		this.csvLabelIPP = csvLabelIPP;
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

	public void setIppLabel(String ippLabel) {
		this.ippLabel = ippLabel;
	}

	public void setMrnLabel(String mrnLabel) {
		this.mrnLabel = mrnLabel;
	}

}
