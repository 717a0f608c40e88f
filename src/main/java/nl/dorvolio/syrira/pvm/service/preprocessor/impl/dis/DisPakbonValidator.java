package nl.dorvolio.syrira.pvm.service.preprocessor.impl.dis;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;

/**
 * Checks the DIS delivery's pakbon (packing slip): it must exist, be non-empty and name (first word of each non-empty
 * line) exactly the files delivered beside it. The pakbon path is relative to the working dir when a WorkingDirService
 * is set, else as given.
 */
public class DisPakbonValidator implements FileSelectionPreProcessor {

	private static final int CODE = 1401;

	private WorkingDirService workingDirService;
	private String pakbonPath = "pakbon.txt";

	/** @return a fatal error when the pakbon is missing, empty or does not match the files delivered, else null */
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
		if (pakbon.length() == 0) {
			return error("The DIS pakbon is empty", pakbon.getPath());
		}
		Set<String> listed = new TreeSet<String>();
		try {
			for (String line : Files.readAllLines(pakbon.toPath(), StandardCharsets.ISO_8859_1)) {
				if (!line.trim().isEmpty()) {
					listed.add(line.trim().split("[\\s;]")[0]);
				}
			}
		} catch (IOException e) {
			return error("The DIS pakbon cannot be read", e.getMessage());
		}
		Set<String> delivered = new TreeSet<String>();
		for (File file : pakbon.getAbsoluteFile().getParentFile().listFiles()) {
			if (file.isFile() && !file.equals(pakbon.getAbsoluteFile()) && !listed.remove(file.getName())) {
				delivered.add(file.getName());
			}
		}
		return listed.isEmpty() && delivered.isEmpty() ? null : error("The DIS pakbon does not match the files delivered",
				"not delivered: " + listed + ", not in the pakbon: " + delivered);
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
