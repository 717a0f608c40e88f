package nl.dorvolio.syrira.pvm.service.preprocessor.impl.dis;

import java.io.File;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;

/**
 * Checks that the DIS delivery has a non-empty pakbon (packing slip). The pakbon path is relative to the working dir
 * when a WorkingDirService is set, else as given.
 */
public class DisPakbonValidator implements FileSelectionPreProcessor {

	private static final int CODE = 1401;

	private WorkingDirService workingDirService;
	private String pakbonPath = "pakbon.txt";

	/** @return a fatal error when the pakbon is missing or empty, else null */
	public ValidationDescription getValidationError() {
		File pakbon = new File(pakbonPath);
		try {
			if (workingDirService != null) {
				pakbon = new File(workingDirService.getWorkingDir(), pakbonPath);
			}
		} catch (TechErrorException e) {
			return error("Working directory not available", e.getMessage());
		}
		if (!pakbon.isFile()) {
			return error("The DIS pakbon is missing", pakbon.getPath());
		}
		return pakbon.length() == 0 ? error("The DIS pakbon is empty", pakbon.getPath()) : null;
	}

	private ValidationDescription error(String message, String content) {
		return new ValidationDescription(CODE, "pakbon", message, content, "", true, null);
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setPakbonPath(String pakbonPath) {
		this.pakbonPath = pakbonPath;
	}
}
