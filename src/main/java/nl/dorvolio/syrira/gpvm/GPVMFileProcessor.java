/*
 * Unpacks a selected file whose name ends in .zip, in any letter case, into the working dir before
 * the base run starts. It then hands the unpack dir, not the zip, to the base run as the file to
 * process. Any other selection passes through unchanged.
 */
package nl.dorvolio.syrira.gpvm;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.BasePVMFileProcessor;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;

/**
 * The generic PVM file processor: a selected zip is first unpacked into the working dir, and its unpack folder is
 * processed.
 */
public class GPVMFileProcessor extends BasePVMFileProcessor {

	@Override
	public Integer runProcessingWithReport(DisplayController controller) throws TechErrorException {
		File selected = wizardState.getSelectedFile();
		if (selected != null && selected.getName().toLowerCase().endsWith(".zip")) {
			try {
				workingDirService.unpackZipFile(selected);
			} catch (IOException e) {
				// An unpack failure stops the run before the base processing begins, and the error
				// carries the zip's path.
				throw new TechErrorException("Cannot unpack " + selected, e);
			}
		}
		return super.runProcessingWithReport(controller);
	}

	@Override
	protected File getFileToProcess() throws TechErrorException {
		File selected = super.getFileToProcess();
		// This uses the same case-insensitive test as the unpack step, so the zip that was
		// unpacked is the one swapped for its dir.
		if (selected.getName().toLowerCase().endsWith(".zip")) {
			try {
				return workingDirService.getUnpackDir();
			} catch (IOException e) {
				throw new TechErrorException("No unpack dir", e);
			}
		}
		return selected;
	}
}
