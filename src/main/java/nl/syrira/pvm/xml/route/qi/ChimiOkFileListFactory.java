package nl.syrira.pvm.xml.route.qi;

import java.io.File;
import java.util.List;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.syrira.pvm.service.controller.PvmMultiFileFromCsvProcessor;

/**
 * A handler for the file composed during the preparation of data for validation
 * 
 * Take all files in this file list
 * 
 * 
 */
public class ChimiOkFileListFactory implements PvmMultiFileFromCsvProcessor.FileListFactory {

	public ChimiOkFileListFactory() {
		super();
	}

	/**
	 * Empty content, bad input and any other runtime failure all surface as TechErrorException.
	 * The control file is appended when it is not listed.
	 */
	@Override
	public List<File> readFileList(File input, String charsetName, String separator, String quote, boolean firstLineForColumnLabels) throws TechErrorException {
		try {
			return new ChimioOkFile(input, charsetName, separator, firstLineForColumnLabels, quote, true).getBatchContent();
		} catch (RuntimeException rte) {
			throw new TechErrorException("No files to process: " + rte.getMessage(), rte);
		}
	}

}
