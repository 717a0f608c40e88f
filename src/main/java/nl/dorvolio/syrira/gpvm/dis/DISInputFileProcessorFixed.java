package nl.dorvolio.syrira.gpvm.dis;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.syrira.gpvm.GPVMFileProcessor;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.reporting.DefaultProcessingResult;
import nl.dorvolio.syrira.pvm.service.preprocessor.impl.dis.DisPakbonValidator;
import nl.dorvolio.syrira.pvm.services.dis.AanleverPlanningResultStatus;
import nl.dorvolio.syrira.pvm.services.dis.AanleverplanningResult;
import nl.dorvolio.syrira.pvm.services.dis.AanleverplanningValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.apache.log4j.Logger;

/**
 * DIS input file processor that can optionally write its output in the fixed position format
 * (see {@link DISFixedPositionPatientWriter}).
 */
public class DISInputFileProcessorFixed extends GPVMFileProcessor {
    // Constants
    private static final Logger logger = Logger.getLogger(DISInputFileProcessorFixed.class);

    // Instance variables
    private String processFilePath;
    private String processFileRegExp;
    private String checkAanleverplanning;
    /** When true (the default) the default output writer is used;
     * setting this to false will write the output in the {@link DISFixedPositionPatientWriter} format */
    private boolean defaultOutputEnabled = true;
    private DisPakbonValidator pakbonValidator;
    private AanleverplanningValidator aanleverplanningValidator;
    /** Used to disable PVG sending when sending is not allowed. */
    private PropertiesUtil propertiesUtil;

    /**
     * Keeps its own reference as well as passing it to the superclass, because disablePvgSend
     * needs it; without this setter call the send cannot be disabled and only a warning is logged.
     */
    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
        super.setPropertiesUtil(propertiesUtil);
    }

    @Override
    public Integer runProcessingWithReport(DisplayController displayController) throws TechErrorException {
        File inputFile = wizardState.getSelectedFile();

        // Different configuration settings for different processing scenarios
        ProcessingParameters processParameters;

        // The check runs only when a validator is set and the flag is "true" in any letter case; a
        // null or other flag value skips it.
        if (aanleverplanningValidator != null && "true".equalsIgnoreCase(checkAanleverplanning)) {
            // DIS: the standard scenario will check the aanleverplanning
            processParameters = checkAanleverPlanning(displayController, inputFile);
        } else {
            // without the aanleverplanning check, processing and sending are always allowed
            processParameters = new ProcessingParameters(true, true, 100);
        }

        // OFFLINE_PVM is the only case that allows processing but not sending: the file is still
        // processed, with PVG send switched off.
        if (processParameters.processAllowed) {
            // If sending is not allowed, disable PVG Send so users are not misled into sending anyway.
            if (!processParameters.sendAllowed) {
                disablePvgSend();
            }

            // Do the actual processing like we usually do
            return runProcessingStep2(displayController);
        } else {
            // No processing is done here; the exit code chosen by checkAanleverPlanning is
            // returned as is.
            printSummary(); // just print the summary here
            progressTracker.setFinished(true);
            return processParameters.exitCode;
        }
    }

    /**
     * Check with the DIS whether a valid Aanleverplanning exists for the input file.
     * @param displayController
     * @param inputFile
     */
    private ProcessingParameters checkAanleverPlanning(DisplayController displayController, File inputFile) {
        AanleverplanningResult result = aanleverplanningValidator.validate(inputFile);
        // A null status would throw a NullPointerException from the enum switch.
        switch (result.getStatus()) {

            case EXPECTED:
                wizardState.setPreProcessingSuccess(true);
                wizardState.setPreProcessingMessageKey("wizard.screen3.aanleverplanning.expected");
                return new ProcessingParameters(true, true, 100);

            // Unlike TECHNICAL_PROBLEM, this case also records the sending and validation results
            // on the wizard state.
            case NOT_EXPECTED:
                wizardState.setPreProcessingSuccess(false);
                wizardState.setPreProcessingMessageKey("wizard.screen3.aanleverplanning.unexpected");
                wizardState.setSendingResult(5);
                wizardState.setValidationResult(6);
                displayController.showGenericError(result.getErrorMessage(), result.getErrorDetail());
                return new ProcessingParameters(false, false, 50);

            case TECHNICAL_PROBLEM:
                wizardState.setPreProcessingSuccess(false);
                wizardState.setPreProcessingMessageKey("wizard.screen3.aanleverplanning.problem");
                displayController.showGenericError(result.getErrorMessage(), result.getErrorDetail());
                return new ProcessingParameters(false, false, 50);

            case OFFLINE_PVM:
                wizardState.setPreProcessingSuccess(false);
                wizardState.setPreProcessingMessageKey("wizard.screen3.aanleverplanning.offline");
                return new ProcessingParameters(true, false, 100);

            // A status added later without a case here fails at run time instead of being ignored.
            default:
                throw new RuntimeException("Unknown AanleverplanningResult: " + result.getStatus());
        }
    }

    /**
     * With a regular expression, the file is searched in the directory workDir/processFilePath;
     * otherwise processFilePath itself is the file. An empty expression counts as none.
     */
    protected File getFileToProcess() throws TechErrorException {
        String workDirPath = workingDirService.getWorkingDir()
                .getAbsolutePath();
        String inputFileAbsolutePath = null;
        if (processFileRegExp != null && !"".equals(processFileRegExp)) {
            String matchedFileName = null;
            inputFileAbsolutePath = workDirPath + "/" + processFilePath;
            File directory = new File(inputFileAbsolutePath);
            // list() returns null when the path is not a directory or cannot be read; that is
            // treated as an empty listing, so it ends in the "failed to find" error.
            String[] listed = directory.list();
            List<String> fileNames = listed == null ? Collections.<String>emptyList() : Arrays.asList(listed);
            for (String fileName : fileNames) {
                // Pattern.matches needs the whole name to match: ".*\.xml" accepts "a.xml" but not
                // "a.xml.bak". If several names match, the listing order decides, and File.list
                // gives no order.
                if (Pattern.matches(processFileRegExp, fileName)) {
                    matchedFileName = fileName; // the first matching file in the listing is used
                    break;
                }
            }
            if (matchedFileName == null) {
                throw new TechErrorException("Failed to find a file to pseudonimize in path : " +
                        inputFileAbsolutePath + " which matches the regular expression " + processFileRegExp);
            } else {
                inputFileAbsolutePath = inputFileAbsolutePath + "/" + matchedFileName;
            }
        } else {
            inputFileAbsolutePath = workDirPath + "/" + processFilePath;
        }
        File inputFile = new File(inputFileAbsolutePath);

        // canRead is also false for a file that does not exist, so this covers a missing file too.
        if (!inputFile.canRead()) {
            throw new TechErrorException("Failed to read the file to pseudonimize: " +
                    inputFileAbsolutePath);
        }
        return inputFile;
    }

    protected ProcessingResult createProcessingResult() {
        DefaultProcessingResult pr = new DefaultProcessingResult(getErrorIgnoreList());
        pr.setMaxSameTypeError(0);
        pr.setErrorSorter(validationErrorSorter);
        // A pakbon validation error found earlier is added to the report as a regular error
        // description.
        if (pakbonValidator != null) {
            ValidationDescription pakbonValidationError = pakbonValidator
                    .getValidationError();
            if (pakbonValidationError != null) {
                pr.addErrorDesc(pakbonValidationError);
            }
        }
        return pr;
    }

    /**
     * Subclass-inheritable step 1 of default DIS processing.
     *
     * @param displayController use this to display whatever you want to the user
     * @return the result of running the processing if applicable
     * @throws TechErrorException
     */
    protected Integer runDefaultProcessing(DisplayController displayController) throws TechErrorException {
        // Calls the superclass version directly, so the aanleverplanning check in this class's
        // override is not run a second time.
        return super.runProcessingWithReport(displayController);
    }

    /**
     * Override this if you want to extend the default DIS processing by running step 2.
     *
     * @param displayController the controller used for displaying to the user
     * @return the default result
     * @throws TechErrorException
     */
    public Integer runProcessingStep2(DisplayController displayController) throws TechErrorException {
        // Reached only after the pre-processing check allowed processing.
        return runDefaultProcessing(displayController);
    }

    @Override
    protected XMLEventWriter createOutputWriter(OutputStream fos) throws XMLStreamException, FactoryConfigurationError, IOException, TechErrorException {
        // The fixed position writer gets the same stream and the configured output charset.
        return defaultOutputEnabled ? super.createOutputWriter(fos) : new DISFixedPositionPatientWriter(fos, outputCharSet);
    }

    void disablePvgSend() {
        if (propertiesUtil != null) {
            propertiesUtil.setPvgTryToSend(false);
        } else {
            logger.warn("Could not disable PVG send functionality because no PropertiesUtil instance is available in this DISInputFileProcessor.");
        }
    }


    // Setters
    public void setProcessFilePath(String inputFilePath) {
        this.processFilePath = inputFilePath;
    }

    public void setProcessFileRegExp(String processFileRegExp) {
        this.processFileRegExp = processFileRegExp;
    }

    public void setPakbonValidator(DisPakbonValidator pakbonValidator) {
        this.pakbonValidator = pakbonValidator;
    }

    public void setAanleverplanningValidator(AanleverplanningValidator aanleverplanningValidator) {
        this.aanleverplanningValidator = aanleverplanningValidator;
    }

    public void setDefaultOutputEnabled(boolean defaultOutputEnabled) {
        this.defaultOutputEnabled = defaultOutputEnabled;
    }

    public void setCheckAanleverplanning(String checkAanleverplanning) {
        this.checkAanleverplanning = checkAanleverplanning;
    }

    /**
     * Outcome of the pre-processing check: whether processing and sending are allowed, and the exit code to return
     * when processing is not allowed.
     */
    class ProcessingParameters {
        public boolean processAllowed;
        public boolean sendAllowed;
        public int exitCode;

        public ProcessingParameters(boolean processAllowed, boolean sendAllowed, int exitCode) {
            this.processAllowed = processAllowed;
            this.sendAllowed = sendAllowed;
            this.exitCode = exitCode;
        }
    }
}
