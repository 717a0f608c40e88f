/*
 * Supplies the multi-file CSV processor with the file list from a control file, always with
 * addMissingOKFile set to true.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.File;
import java.util.List;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.syrira.pvm.service.controller.PvmMultiFileFromCsvProcessor;

public class ZenzyControlFileListFactory implements PvmMultiFileFromCsvProcessor.FileListFactory {

	@Override
	public List<File> readFileList(File input, String charsetName, String separator,String quote, boolean firstLineForColumnLabels) throws TechErrorException {
		try {
			// The parameters are reordered here, because the constructor takes
			// firstLineForColumnLabels before quote. Runtime errors are rethrown as
			// TechErrorException with the cause kept.
			return new ZenzyControlFile(input, charsetName, separator, firstLineForColumnLabels, quote, true).getBatchContent();
		} catch (RuntimeException rte) {
			throw new TechErrorException("No files to process: "+rte.getMessage(), rte);
		}
	}

}
