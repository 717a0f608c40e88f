/*
 * Runs one input file through a configured XML pipeline and turns the outcome into an exit code, a
 * report file and, on success, a packed output that may be sent on. runProcessingWithReport drives
 * the whole sequence: it derives the file paths, streams events from inputFactory through
 * xmlProcessor into the writer from createOutputWriter, and maps any exception to a validation
 * error through the exception validators. It then writes the report with the contributors' data,
 * and finally packs and optionally sends. Collaborators arrive through setters, and validateConfig
 * checks before a run that the run has the ones it cannot do without. The run's result is kept in
 * lastResult so that printSummary can log it afterwards.
 */
package nl.dorvolio.syrira.pvm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.reporting.DefaultProcessingResult;
import nl.dorvolio.syrira.pvm.reporting.ReportContributor;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.outgoingfilepacker.OutgoingFilePacker;
import nl.dorvolio.syrira.pvm.service.outgoingfilepacker.impl.ZipOutgoingFilePacker;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;

/**
 * The processing spine: reads the file to process through the route's input factory and XML processor into an output
 * file in the working dir, writes the XML report, and when there are no fatal errors packs output and report and sends
 * the pack to the PVG. Exit codes: 0 done, 20 validation failed, 30 technical error, 100 sending failed.
 */
public abstract class BasePVMFileProcessor implements PvmFileProcessor {

	private static final Logger LOGGER = Logger.getLogger(BasePVMFileProcessor.class);

	protected WizardState wizardState;
	/**
	 * The run sets this tracker's finished flag as its last step, so a UI polling it sees the end
	 * only after the summary has been logged.
	 */
	protected ProgressTracker progressTracker = new ProgressTracker();
	protected WorkingDirService workingDirService;
	protected Comparator<ValidationDescription> validationErrorSorter;
	/**
	 * Only the default createOutputWriter reads this charset, so a subclass that overrides that
	 * method may ignore it.
	 */
	protected String outputCharSet = "UTF-8";
	protected ZorgTTPXMLInputFactory inputFactory;
	protected GeneralXMLProcessor xmlProcessor;
	protected PropertiesUtil propertiesUtil = new PropertiesUtil();
	protected ITranslator translator;
	/**
	 * Handed to each new DefaultProcessingResult through getErrorIgnoreList, which subclasses may
	 * override.
	 */
	private List<Integer> errorIgnoreList = new ArrayList<Integer>();
	/**
	 * For each exception in a cause chain, these are tried in list order, and the first one that
	 * accepts it supplies the error.
	 */
	private List<DefaultExceptionAsErrorValidator> exceptionValidators = new ArrayList<DefaultExceptionAsErrorValidator>();
	private List<ReportContributor> reportContributors = new ArrayList<ReportContributor>();
	/**
	 * Receives the report and a zip path, and returns the location of the pack.
	 */
	private OutgoingFilePacker outgoingFilePacker = new ZipOutgoingFilePacker();
	private PVGService pvgService;
	private ConfigFileValidator configValidator;
	private SummaryService summaryService = new SummaryService();
	/**
	 * When null, reports go to the reports folder under the application data dir.
	 */
	private String reportDir;
	/**
	 * The default builds ValidationDescription directly. exceptionAsError gives this factory to a
	 * validator just before that validator creates an error.
	 */
	private ValidationDescriptionFactory validationDescriptionFactory = ValidationDescription::new;
	/**
	 * Replaced at the start of every run, so printSummary always summarises the latest result. It
	 * is null before the first run.
	 */
	private ProcessingResult lastResult;

	/**
	 * These four are dereferenced on every run, so a missing one fails here instead of partway
	 * through. pvgService, configValidator, translator and reportDir may stay null.
	 */
	public void validateConfig() throws ConfigValidationException {
		if (wizardState == null || workingDirService == null || inputFactory == null || xmlProcessor == null) {
			throw new ConfigValidationException(
					"A PVM file processor needs wizardState, workingDirService, inputFactory and xmlProcessor");
		}
		if (configValidator != null) {
			configValidator.validate();
		}
	}

	public Integer runProcessing(DisplayController controller) throws TechErrorException {
		return runProcessingWithReport(controller);
	}

	/**
	 * Paths for an input named patients.csv: base is patients, the output is
	 * workdir/output/patients_pvm.xml, the report is reportDir/patients_report.xml and the pack is
	 * workdir/output/patients_pvm.zip. Exit codes are 0, 20, 30 or 100, and only code 0 leads to
	 * packing and sending.
	 */
	public Integer runProcessingWithReport(DisplayController controller) throws TechErrorException {
		File input = getFileToProcess();
		ProcessingResult result = createProcessingResult();
		lastResult = result;
		File workDir = workingDirService.getWorkingDir();
		File outDir = new File(workDir, "output");
		String base = FilenameUtils.getBaseName(input.getName());
		File output = new File(outDir, base + "_pvm.xml");
		// The report lives outside the output dir, so the cleanup below never removes it.
		File report = new File(reportDir != null ? reportDir : propertiesUtil.getAppDataDir() + "/reports",
				base + "_report.xml");
		// The report location is recorded before processing starts, so the UI has it even when
		// processing fails.
		wizardState.setReportLocation(report.getPath());
		int exitCode = 0;
		try {
			// Cleaning the output dir removes earlier runs' files before the new output file is
			// created. Creating the report folder here means a failure to create it is counted as
			// a technical error.
			FileUtils.forceMkdir(outDir);
			FileUtils.cleanDirectory(outDir);
			FileUtils.forceMkdir(report.getParentFile());
			try (OutputStream out = new FileOutputStream(output)) {
				// The reader is closed in the finally block, even when creating the writer or
				// processing throws. The stream itself is closed by try-with-resources after
				// writer.close.
				XMLEventReader reader = inputFactory.createXMLEventReader(input, progressTracker);
				try {
					XMLEventWriter writer = createOutputWriter(out);
					xmlProcessor.process(reader, writer, result);
					writer.close();
				} finally {
					reader.close();
				}
			}
		} catch (Exception e) {
			// Any Exception, including one from the directory setup, becomes an error in the
			// result and exit code 30 instead of propagating.
			LOGGER.error("Processing " + input + " failed: " + e, e);
			result.addErrorDesc(exceptionAsError(e));
			exitCode = 30;
		}
		// Exit code 20 applies only when the run itself completed. A technical error keeps code 30
		// even when fatal validation errors were also recorded.
		if (exitCode == 0 && result.hasFatalErrors()) {
			exitCode = 20;
		}
		// Output from a failed or invalid run is deleted, so no file from that run is left behind
		// in the output dir.
		if (exitCode != 0) {
			FileUtils.deleteQuietly(output);
		}
		// The report is written for every exit code. A TechErrorException thrown here propagates
		// and skips packing, the summary and the finished flag.
		writeReport(report, input, result, exitCode);
		// The packer gets the report and the zip path under the output dir, and the path it
		// returns becomes the output location shown to the user.
		if (exitCode == 0) {
			String pack = outgoingFilePacker.pack(report, new File(outDir, base + "_pvm.zip").getPath());
			wizardState.setOutputLocation(pack);
			// Sending needs a configured service, the property that allows it, and the
			// controller's confirmation. Because of short-circuiting, confirmSend is asked only
			// when the first two hold.
			if (pvgService != null && propertiesUtil.isPvgTryToSend() && controller.confirmSend(result)) {
				try {
					pvgService.send(new File(pack));
				} catch (TechErrorException e) {
					LOGGER.error(e.getMessage(), e);
					wizardState.setUploadingMsg(e.getMessage());
					controller.showTechError(e.getMessage(), Objects.toString(e.getCause(), null));
					// A failed send leaves the pack in place but reports exit code 100.
					exitCode = 100;
				}
			}
		}
		// The summary is logged and the run marked finished for every exit code.
		printSummary();
		progressTracker.setFinished(true);
		return exitCode;
	}

	/**
	 * @return the file to process: the wizard's selected file
	 */
	protected File getFileToProcess() throws TechErrorException {
		// Subclasses can override this to process another file. The path names above are derived
		// from whatever file it returns.
		return wizardState.getSelectedFile();
	}

	/**
	 * A new result is made for each run. The sorter may be null.
	 */
	protected ProcessingResult createProcessingResult() {
		DefaultProcessingResult result = new DefaultProcessingResult(getErrorIgnoreList());
		result.setErrorSorter(validationErrorSorter);
		return result;
	}

	/**
	 * By default this writes StAX XML in outputCharSet to the stream. Subclasses can override it
	 * to return any other XMLEventWriter over the same stream.
	 */
	protected XMLEventWriter createOutputWriter(OutputStream out)
			throws XMLStreamException, FactoryConfigurationError, IOException, TechErrorException {
		return XMLOutputFactory.newInstance().createXMLEventWriter(out, outputCharSet);
	}

	protected void printSummary() throws TechErrorException {
		// A null selected file is summarised under the name "-".
		String inputName = wizardState.getSelectedFile() == null ? "-" : wizardState.getSelectedFile().getName();
		LOGGER.info(summaryService.summarize(inputName, lastResult));
	}

	/**
	 * The error for an exception: from the first exception validator that accepts it or one of its causes, else a
	 * fatal technical error.
	 */
	protected ValidationDescription exceptionAsError(Exception e) {
		// The chain is walked from the outermost exception inward, and at each level every
		// validator is tried. An outer match therefore wins: for an XMLStreamException caused by a
		// NumberFormatException, with validators for NumberFormatException and then
		// XMLStreamException, the XMLStreamException validator supplies the error.
		for (Throwable t = e; t != null; t = t.getCause()) {
			for (DefaultExceptionAsErrorValidator validator : exceptionValidators) {
				// Causes that are Throwables but not Exceptions are skipped, because create takes
				// an Exception.
				if (t instanceof Exception && validator.accepts(t)) {
					// The factory is set just before create, because create uses the validator's
					// factory field.
					validator.setValidationDescriptionFactory(validationDescriptionFactory);
					return validator.create((Exception) t);
				}
			}
		}
		// This is the fallback when no validator accepts: code 30, fatal, and sourceRef "-". The
		// content is the message, or "null" when the exception has none.
		return new ValidationDescription(30, null, "pvm.error.technical", String.valueOf(e.getMessage()), "-", true,
				null);
	}

	protected void writeReport(File report, File input, ProcessingResult result, int exitCode)
			throws TechErrorException {
		// The LinkedHashMap keeps the contributors' order. A contributor that reuses a key
		// overwrites the earlier value.
		Map<String, Object> contributions = new LinkedHashMap<String, Object>();
		for (ReportContributor contributor : reportContributors) {
			contributor.addContribution(contributions);
		}
		// The report file is overwritten on every run.
		try (OutputStream out = new FileOutputStream(report)) {
			// Resulting shape: Report[input] holds ProcessingResult[records, exitCode], which
			// holds Validation[errors], which holds Details. Details has one Error per validation
			// error, each carrying code, fatal, the optional references, Message and
			// OffendingData. Each contribution then follows as a sibling of ProcessingResult.
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("Report");
			xml.writeAttribute("input", input.getName());
			xml.writeStartElement("ProcessingResult");
			xml.writeAttribute("records", String.valueOf(result.getRecordCount()));
			xml.writeAttribute("exitCode", String.valueOf(exitCode));
			xml.writeStartElement("Validation");
			xml.writeAttribute("errors", String.valueOf(result.getErrors().size()));
			xml.writeStartElement("Details");
			for (ValidationDescription error : result.getErrors()) {
				xml.writeStartElement("Error");
				xml.writeAttribute("code", String.valueOf(error.getCode()));
				xml.writeAttribute("fatal", String.valueOf(error.isFatal()));
				// A null field or reference leaves its attribute out instead of writing an empty
				// one.
				writeAttribute(xml, "field", error.getField());
				writeAttribute(xml, "sourceRef", error.getSourceRef());
				writeAttribute(xml, "additionalSourceRef", error.getAdditionalSourceRef());
				// The stored message is a translation key. It is replaced by its text only when
				// the translator has that key.
				writeElement(xml, "Message", translate(error.getErrorMsg()));
				writeElement(xml, "OffendingData", error.getContent());
				xml.writeEndElement();
			}
			// These three calls close Details, Validation and ProcessingResult, in that order.
			xml.writeEndElement();
			xml.writeEndElement();
			xml.writeEndElement();
			// Contributions go inside Report, after ProcessingResult.
			for (Map.Entry<String, Object> contribution : contributions.entrySet()) {
				writeElement(xml, contribution.getKey(), contribution.getValue());
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
		} catch (IOException | XMLStreamException e) {
			// Both I/O and XML failures surface as one TechErrorException that names the report
			// file.
			throw new TechErrorException("Cannot write the report " + report, e);
		}
	}

	private String translate(String key) {
		// Falls back to the key itself when there is no translator, no key, or no translation for
		// it.
		return translator != null && key != null && translator.isTranslationAvailable(key) ? translator.getText(key) : key;
	}

	private void writeAttribute(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
		if (value != null) {
			xml.writeAttribute(name, value);
		}
	}

	/**
	 * Writes a value recursively: a null value writes nothing, a Map makes one child element per
	 * entry named by its key, and a Collection makes one item child per element. For example,
	 * {"b": [x, y]} gives <b><item>x</item><item>y</item></b>. Map keys must therefore be valid
	 * XML names.
	 */
	private void writeElement(XMLStreamWriter xml, String name, Object value) throws XMLStreamException {
		if (value == null) {
			return;
		}
		xml.writeStartElement(name);
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				writeElement(xml, String.valueOf(entry.getKey()), entry.getValue());
			}
		} else if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				writeElement(xml, "item", item);
			}
		} else {
			xml.writeCharacters(value.toString());
		}
		xml.writeEndElement();
	}

	/**
	 * Overridable hook; createProcessingResult reads the list through it.
	 */
	protected List<Integer> getErrorIgnoreList() {
		return errorIgnoreList;
	}

	public void setErrorIgnoreList(List<Integer> errorIgnoreList) {
		this.errorIgnoreList = errorIgnoreList;
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	public void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setValidationErrorSorter(Comparator<ValidationDescription> validationErrorSorter) {
		this.validationErrorSorter = validationErrorSorter;
	}

	public void setOutputCharSet(String outputCharSet) {
		this.outputCharSet = outputCharSet;
	}

	public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
		this.inputFactory = inputFactory;
	}

	public void setXmlProcessor(GeneralXMLProcessor xmlProcessor) {
		this.xmlProcessor = xmlProcessor;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	public void setExceptionValidators(List<DefaultExceptionAsErrorValidator> exceptionValidators) {
		this.exceptionValidators = exceptionValidators;
	}

	public void setReportContributors(List<ReportContributor> reportContributors) {
		this.reportContributors = reportContributors;
	}

	public void setOutgoingFilePacker(OutgoingFilePacker outgoingFilePacker) {
		this.outgoingFilePacker = outgoingFilePacker;
	}

	public void setReportDir(String reportDir) {
		this.reportDir = reportDir;
	}

	public void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory) {
		this.validationDescriptionFactory = validationDescriptionFactory;
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setConfigValidator(ConfigFileValidator configValidator) {
		this.configValidator = configValidator;
	}

	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
		// the keys are checked by the translator's users
	}

	public void setPvmConfig(PvmConfig pvmConfig) {
		// no settings are used from the PVM configuration
	}

	public void setSummaryService(SummaryService summaryService) {
		this.summaryService = summaryService;
	}

	public void setPvgService(PVGService pvgService) {
		this.pvgService = pvgService;
	}

	/**
	 * Yields at most one destination, the user's PVG URL property, and an empty list when that
	 * property is unset.
	 */
	public RouteCertificates listDestinations() {
		RouteCertificates destinations = new RouteCertificates();
		String url = propertiesUtil.getUserProperty(PropertiesUtil.PVG_URL);
		if (url != null) {
			destinations.getDestinations().add(url);
		}
		return destinations;
	}

	/**
	 * Turns an exception of the configured class into a {@link ValidationDescription} made by the factory.
	 */
	public static class DefaultExceptionAsErrorValidator {

		/**
		 * Accepting every Exception means a validator with the defaults catches everything tried
		 * after it.
		 */
		private Class<?> exceptionClass = Exception.class;
		/**
		 * Stays null until set, and create needs it; exceptionAsError sets it before every create.
		 */
		private ValidationDescriptionFactory factory;
		private int code = 30;
		private String field;
		private String errorMsg = "pvm.error.exception";
		private boolean fatal = true;

		public boolean accepts(Throwable t) {
			// isInstance also accepts subclasses of the configured class.
			return exceptionClass.isInstance(t);
		}

		public ValidationDescription create(Exception e) {
			// The exception's message becomes the offending content, with sourceRef "-" and no
			// additional reference.
			return factory.create(code, field, errorMsg, e.getMessage(), "-", fatal, null);
		}

		public void setExceptionClass(Class<?> exceptionClass) {
			this.exceptionClass = exceptionClass;
		}

		public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
			this.factory = factory;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public void setField(String field) {
			this.field = field;
		}

		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}

		public void setFatal(boolean fatal) {
			this.fatal = fatal;
		}
	}
}
