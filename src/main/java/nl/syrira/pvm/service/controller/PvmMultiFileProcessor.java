/*
 * Runs another processor once for each file in a set taken from the wizard's current selection. A
 * folder, or the trigger file inside one, is scanned with a file filter; any other selection is
 * read as a list of paths, one per line. Before each run the shared WizardState is pointed at that
 * file, because the delegate processes whatever is selected, and the original selection is
 * restored at the end. Exit codes are combined by taking the maximum, and the loop stops at the
 * first non-zero code unless ignoreExitCode is set. A progress tracker aware of multiple files may
 * not finish while a file is being processed.
 */
package nl.syrira.pvm.service.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

/**
 * PVM File Processor which runs another {@link PvmFileProcessor} in a loop for multiple files.
 * The selected file is either a list of files to process (one file per line), or a folder
 * whose matching files are all processed. A folder can also be selected by selecting the
 * scan trigger file inside it.
 */
public class PvmMultiFileProcessor implements PvmFileProcessor {
	private static final Logger LOG = Logger.getLogger(PvmMultiFileProcessor.class);

	private WizardState wizardState;

	private PvmFileProcessor delegate;
	private boolean ignoreExitCode = false;
	/**
	 * The default accepts only regular files whose name ends in .xml, in any case. It applies only
	 * to directory scans; paths read from a list file are never filtered.
	 */
	private FileFilter filter =
			FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
			    FileFilterUtils.suffixFileFilter(".xml", IOCase.INSENSITIVE));
	/**
	 * The trigger name is matched case-insensitively when deciding whether to scan a folder. A
	 * null value turns off both the trigger and the exclusion of that file from the scan.
	 */
	private String scanTriggerMagicFilename = "pvm-all-dir.txt";
	/**
	 * When true, a listed file that does not exist yields exit code 10 and the delegate is not
	 * called for it.
	 */
	private boolean existingFilesOnly;
	private boolean verbose = false;
	private ProgressTracker progressTracker;

	public PvmMultiFileProcessor() {
		super();
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	public void setIgnoreExitCode(boolean ignoreExitCode) {
		this.ignoreExitCode = ignoreExitCode;
	}

	public void setExistingFilesOnly(boolean existingFilesOnly) {
		this.existingFilesOnly = existingFilesOnly;
	}

	public void setDelegate(PvmFileProcessor delegate) {
		this.delegate = delegate;
	}

	public PvmFileProcessor getDelegate() {
		return delegate;
	}

	@Override
	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	@Override
	public void validateConfig() throws ConfigValidationException {
		if (delegate != null) {
			delegate.validateConfig();
		}

		LOG.info("Trigger scanning folder by selecting a file " +
		        (scanTriggerMagicFilename == null
		                ? "disabled."
		                : "named " + scanTriggerMagicFilename));
	}

	@Override
	public Integer runProcessing(DisplayController controller) throws TechErrorException {
		File input = getWizardSelection();

		List<File> inputs = collectInputs(input);

		LOG.info("Read " + inputs.size() + " filenames to process from " + input + "." +
		        (ignoreExitCode
		                ? " Ignoring exit codes"
		                : "") +
		        (existingFilesOnly
		                ? " Existing files only (exit code " + 10 + " if file not found)."
		                : " Processing non existing files."));

		// The call at index 0 passes a null file, so progress prints nothing and may only log the
		// verbosity hint.
		int i = 0;
		int total = inputs.size();
		Integer exit = null;
		Integer maxExit = null;
		progress(controller, null, i, total, exit);
		try {
			for (File file : inputs) {
				i++;
				exit = runDelegate(file, controller);

				progress(controller, file, i, total, exit);
				// Null exit codes are skipped when taking the maximum: 0 then 3 gives 3, and all
				// nulls gives null.
				maxExit = max(maxExit, exit);
				// The exit code is folded into maxExit before breaking, so the failing code is the
				// one returned.
				if (breakOnExitCode(exit, file)) {
					break;
				}
			}
		} finally {
			// This finally block also runs when the delegate throws. The tracker is then marked
			// finished, and the wizard selection goes back to the folder or list file.
			if (progressTracker != null) {
				progressTracker.setFinished(true);
			}
			// restore the selection to the scanned folder or the list file
			wizardState.setSelectedFile(input);
		}

		// Returns null when there were no inputs or every delegate run returned null.
		return maxExit;
	}

	/**
	 * Selects the given file in the wizard state and runs the delegate processor on it.
	 */
	private Integer runDelegate(File file, DisplayController controller) throws TechErrorException {
		// the delegate processes the currently selected file
		wizardState.setSelectedFile(file);

		// allow running delegate even in presence on non existing files...
		if (!file.exists()) {
			if (existingFilesOnly) {
				LOG.info("File " + file + " does not exist, returning " + 10
				        + " without calling delegate processor.");

				// Returning 10 counts as a non-zero code, so the loop stops here unless
				// ignoreExitCode is set.
				return 10;
			} else {
				LOG.warn("File " + file + " does not exist, still processing it. (set existingFilesOnly to true " +
				        "if exit code " + 10 + " is preferred in this situation)");
			}
		}

		// Finishing is blocked for the whole delegate run and allowed again in finally, even if
		// the delegate throws.
		try {
			finishingPolicy(false);
			return delegate.runProcessing(controller);
		} finally {
			finishingPolicy(true);
		}
	}

	/**
	 * Combines exit codes while tolerating nulls: a null on either side returns the other value
	 * unchanged.
	 */
	Integer max(Integer max, Integer i) {
		if (max == null) {
			return i;
		} else if (i == null) {
			return max;
		} else {
			return Math.max(max, i);
		}
	}

	/**
	 * Tells a {@link MultipleFilesAwareProgressTracker} whether it may finish.
	 * 
	 * @param allowed false while a single file is being processed
	 */
	void finishingPolicy(boolean allowed) {
		if (progressTracker != null && progressTracker instanceof MultipleFilesAwareProgressTracker) {
			((MultipleFilesAwareProgressTracker) progressTracker).setFinishingAllowed(allowed);
		}
	}

	private boolean breakOnExitCode(Integer exit, File file) {
		// A null exit code counts as success and never stops the loop.
		if (exit != null && exit != 0 && !ignoreExitCode) {
			LOG.info("Non-zero exitcode " + exit + " from processing " + file + ", bailing out.");
			return true;
		}

		return false;
	}

	private File getWizardSelection() {
		File selected = wizardState.getSelectedFile();
		if (isDirectoryScanTrigger(selected, scanTriggerMagicFilename)) {
			return selected.getParentFile();
		} else {
			return selected;
		}
	}

	private List<File> collectInputs(File input) throws TechErrorException {
		// A missing path is not a directory, so it goes to readFileList. Opening it there fails,
		// and wrapAndThrow turns that failure into a TechErrorException.
		return input.exists() && input.isDirectory()
		        ? directoryScan(input)
		        : readFileList(input);
	}

	private boolean isDirectoryScanTrigger(File input, String magicName) {
		if (magicName != null) {
			// The trigger must exist as a regular file with a parent folder, because that parent
			// becomes the scan root.
			if (input.exists() && input.isFile()) {
				if (input.getParentFile() != null && magicName.equalsIgnoreCase(input.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private List<File> directoryScan(File folder) throws TechErrorException {
		LOG.info("Scanning folder " + folder.getPath() + "..." +
		        (scanTriggerMagicFilename == null ? ""
		         : " (skipping " + scanTriggerMagicFilename + ")"));
		List<File> l = new LinkedList<>();

		FileFilter f = filter;
		// The trigger file is excluded by an exact, case-sensitive name match, on top of the
		// configured filter.
		if (scanTriggerMagicFilename != null) {
			f = FileFilterUtils.and(FileFilterUtils.asFileFilter(filter),
			        FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter(scanTriggerMagicFilename)));
		}
		// File.listFiles returns null when the path is not a directory or cannot be read. It gives
		// no guarantee about the order of the files returned.
		File[] files = folder.listFiles(f);
		if (files == null) {
			throw new TechErrorException("Cannot list folder " + folder);
		}
		l.addAll(Arrays.asList(files));

		return l;
	}

	protected List<File> readFileList(File input) throws TechErrorException {
		List<File> l = new LinkedList<>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(input));

			// Only completely empty lines are skipped. Lines are not trimmed, so surrounding
			// spaces become part of the path.
			for (String line = ""; (line = reader.readLine()) != null;) {
				if (!line.isEmpty()) {
					File f = fileFromLine(input.getParentFile(), line);
					// Skips a null result, which can only come from an override of fileFromLine.
					if (f != null) {
						l.add(f);
					}
				}
			}
		} catch (IOException e) {
			// wrapAndThrow always throws, so the list is only returned after a full, successful
			// read.
			wrapAndThrow("FileList read error", e);
		} finally {
			if (reader != null) {
				IOUtils.closeQuietly(reader);
			}
		}

		return l;
	}

	protected File fileFromLine(File parent, String line) {
		// The line is first tried as given, either absolute or relative to the working directory.
		// It is resolved against the list file's folder only if that candidate exists. Otherwise
		// the original path is kept, so runDelegate can apply existingFilesOnly to it.
		File f = new File(line);
		if (!f.exists() && parent != null) {
			File fWithParent = new File(parent, line);
			if (fWithParent.exists()) {
				LOG.debug("Selecting " + f + " relative to list file (" + fWithParent + ")");
				f = fWithParent;
			} else {
				LOG.debug("Non existing file " + f);
			}
		} else if (!f.exists()) {
			LOG.debug("Non existing file " + f);
		}
		return f;
	}

	protected void progress(DisplayController controller, File next, int index, int total, Integer exit) {
		// Per-file lines go to stdout only when verbose is on and the controller is the console
		// one, for example "(2/5) [0] a.xml".
		if (verbose && controller instanceof ConsolePVMController) {
			if (index > 0) {
				if (exit == null) {
					consolePrintln(controller, String.format("(%d/%d) %s", index, total, next.getPath()));
				} else {
					consolePrintln(controller, String.format("(%d/%d) [%d] %s", index, total, exit, next.getPath()));
				}
			}
		} else if (index == 0) {
			// When verbose output does not apply, only the first call logs a hint, so the log is
			// not repeated once per file.
			advertiseVerbosityInLog(controller);
		}
	}

	void advertiseVerbosityInLog(DisplayController controller) {
		if (controller instanceof ConsolePVMController) {
			if (!verbose) {
				LOG.info("Set verbose=true to see per file progress on stdout");
			}
		} else if (verbose) {
			LOG.info("Only applicable to console operation, ignoring verbose=true to see per file progress on stdout");
		}
	}

	protected void consolePrintln(DisplayController controller, String message) {
		System.out.println(message);
	}

	void wrapAndThrow(String msg, Exception e) throws TechErrorException {
		// When msg is null, the cause's message is used instead.
		throw new TechErrorException(msg == null ? e.getMessage() : msg, e);
	}

	public void setConfigValidator(ConfigFileValidator configValidator) {
		// accepted but not used
	}

	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
		// accepted but not used
	}

	public void setPvmConfig(PvmConfig pvmConfig) {
		// accepted but not used
	}

	@Override
	public void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	public void setSummaryService(SummaryService summaryService) {
		// accepted but not used
	}

	public void setPvgService(PVGService pvgService) {
		// accepted but not used
	}

	@Override
	public RouteCertificates listDestinations() {
		// Destinations come straight from the delegate.
		return delegate.listDestinations();
	}

	public void setTranslator(ITranslator translator) {
		// accepted but not used
	}

	public void setScanTriggerMagicFilename(String scanTriggerMagicFilename) {
		this.scanTriggerMagicFilename = scanTriggerMagicFilename;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
}
