/*
 * Command-line entry point that loads a Spring route file, takes its pvmFileProcessor bean and
 * runs it on a single input path, ending the JVM with the resulting exit code. The controller is
 * also the processor's DisplayController: it prints errors to stderr and confirms every send
 * without asking. Besides the processor's codes, it returns 2 for wrong usage, 10 for a missing
 * input and 30 for route or technical failures.
 */
package nl.dorvolio.syrira.pvm.console;

import java.io.File;
import java.security.Security;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;

/**
 * The console start of PVM: {@code java -jar pvm.jar <route.xml> <input file or folder>} runs the route's
 * {@code pvmFileProcessor} on the input and exits with its exit code. Messages go to stderr.
 */
public class ConsolePVMController implements DisplayController {

	private static final Logger LOGGER = Logger.getLogger(ConsolePVMController.class);

	private PvmFileProcessor processor;
	private WizardState wizardState;

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("Usage: java -jar pvm.jar <route.xml> <input file or folder>");
			// The JVM stops here, so run is never reached with a wrong argument count.
			System.exit(2);
		}
		System.exit(run(args[0], args[1]));
	}

	/**
	 * Loads the route and runs it on the input.
	 * @return the exit code
	 */
	public static int run(String route, String input) {
		// addProvider leaves an already installed provider in place, so calling run again does not
		// stack providers.
		Security.addProvider(new BouncyCastleProvider());
		// The route path becomes a file URI, so a relative path resolves against the current
		// directory. The context is closed when run returns.
		try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(
				new File(route).toURI().toString())) {
			ConsolePVMController controller = new ConsolePVMController();
			controller.processor = context.getBean("pvmFileProcessor", PvmFileProcessor.class);
			// The wizardState bean is optional. Whichever instance is used is shared with the
			// processor, so both see the same selected file and locations.
			controller.wizardState = context.containsBean("wizardState")
					? context.getBean("wizardState", WizardState.class) : new WizardState();
			controller.processor.setWizardState(controller.wizardState);
			// The pre-execution step is optional, and its result is only logged. A
			// RuntimeException from it ends the run with code 30.
			if (context.containsBean("preExecutionProcess")) {
				ProcessResult result = context.getBean("preExecutionProcess", PreExecutionProcess.class).execute();
				if (result != null) {
					LOGGER.info("Pre-execution: " + result);
				}
			}
			Integer exitCode = controller.launch(input, false);
			// A null exit code from launch counts as success.
			return exitCode == null ? 0 : exitCode;
		} catch (RuntimeException e) {
			// Only RuntimeExceptions are caught, such as those from a bad route file or a missing
			// bean.
			LOGGER.error(e.getMessage(), e);
			System.err.println("PVM failed: " + e.getMessage());
			return 30;
		}
	}

	public Integer launch(String files, boolean singleInstanceCheck) {
		File input = new File(files);
		// The input is checked before validation or processing, so a wrong path yields exit code
		// 10 without touching the working dir.
		if (!input.exists()) {
			showError("Input file does not exist: " + files);
			return 10;
		}
		wizardState.setSelectedFile(input);
		try {
			// The configuration is validated first. Either a configuration failure or a technical
			// failure prints its message and falls through to exit code 30.
			processor.validateConfig();
			Integer exitCode = processor.runProcessing(this);
			// The output location is still null when the run ended before packing.
			System.out.println("PVM " + input.getName() + ": exit code " + exitCode + ", output "
					+ wizardState.getOutputLocation() + ", report " + wizardState.getReportLocation());
			return exitCode;
		} catch (ConfigValidationException e) {
			showError("Invalid route configuration: " + e.getMessage());
		} catch (TechErrorException e) {
			showTechError(e.getMessage(), Objects.toString(e.getCause(), null));
		}
		return 30;
	}

	public void showError(String errorMsg) {
		System.err.println(errorMsg);
	}

	public void showGenericError(String msg, String cause) {
		System.err.println(msg + (cause == null ? "" : ": " + cause));
	}

	public void showTechError(String msg, String cause) {
		showGenericError(msg, cause);
	}

	public boolean confirmSend(ProcessingResult processingResult) {
		// Always confirming means a console run sends whenever a PVG service is configured and
		// sending is enabled.
		return true;
	}

	public int getExitCodeOnAbort() {
		return 1;
	}

	public void setFilePreProcessor(FileSelectionPreProcessor filePreProcessor) {
		// files are given on the command line
	}

	public void setProcessor(PvmFileProcessor processor) {
		this.processor = processor;
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}
}
