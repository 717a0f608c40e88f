package nl.syrira.pvm.xml.route;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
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

import org.apache.log4j.Logger;

/**
 * Chooses a {@link PvmFileProcessor} depending on whether or not a particular deadline has passed (yet). The deadline
 * is compared with the current system time and date, which is evaluated for each operation.
 */
public class DeadlineFileProcessorDelegator implements PvmFileProcessor {

	private static final Logger LOGGER = Logger.getLogger(DeadlineFileProcessorDelegator.class);

	public static class NoProcessorAvailableBeforeException extends TechErrorException {

		private static final long serialVersionUID = 1L;

		public NoProcessorAvailableBeforeException(String deadline) {
			super("Cannot find processor to handle input before " + deadline);
		}
	}

	public static class NoProcessorAvailableAfterException extends TechErrorException {

		private static final long serialVersionUID = 1L;

		public NoProcessorAvailableAfterException(String deadline) {
			super("Cannot find processor to handle input after " + deadline);
		}
	}

	/**
	 * For convenience, a default is provided here.
	 */
	private String deadline = "19700101";
	/**
	 * See {@link #deadline}
	 */
	private String pattern = "yyyyMMdd";
	/**
	 * See the documentation of the methods {@link #setBefore(PvmFileProcessor)} and {@link #setOnOrAfter(PvmFileProcessor)}.
	 */
	private PvmFileProcessor before;
	/**
	 * See {@link #before}.
	 */
	private PvmFileProcessor onOrAfter;

	/**
	 * Evaluated on every call, so consecutive calls may get different processors once the deadline
	 * passes.
	 */
	private PvmFileProcessor select() throws TechErrorException {
		return select(this.deadline, this.pattern, this.before, this.onOrAfter);
	}

	/**
	 * Returns the processor for the current moment; a deadline that cannot be parsed counts as passed.
	 */
	protected PvmFileProcessor select(String deadline, String pattern, PvmFileProcessor before, PvmFileProcessor after)
			throws TechErrorException {
		try {
			Date now = new Date();
			// A new SimpleDateFormat per call because that class is not thread-safe. With
			// "yyyyMMdd" the deadline is midnight at the start of that day in the default time
			// zone, so that whole day counts as passed.
			Date date = new SimpleDateFormat(pattern).parse(deadline);
			// Strictly after: the exact deadline moment already selects onOrAfter.
			if (date.after(now)) {
				LOGGER.debug("Before deadline of " + deadline);
				if (before == null) {
					// No fallback to onOrAfter before the deadline.
					throw new NoProcessorAvailableBeforeException(deadline);
				}
				return before;
			}
		} catch (TechErrorException tee) {
			throw tee;
		} catch (Exception e) {
			// A bad pattern or unparseable deadline is only logged; execution falls through to the
			// onOrAfter processor.
			LOGGER.error("Deadline '" + deadline + "' could not be handled.", e);
		}
		LOGGER.debug("Deadline of '" + deadline + "' passed");
		if (after != null) {
			return after;
		}
		throw new NoProcessorAvailableAfterException(deadline);
	}

	/**
	 * The string representation of the deadline date.
	 * 
	 * @param deadline
	 *            has the "yyyyMMdd" pattern by default.
	 */
	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	/**
	 * The date parse pattern used while evaluating {@link #deadline}.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * The processor that will handle input that arrives <em>before</em> the {@link #deadline}.
	 * <p>
	 * This property is OPTIONAL. If it is NOT set, then a {@link PvmFileProcessor} is expected to be set for
	 * {@link #setOnOrAfter(PvmFileProcessor)}.
	 */
	public void setBefore(PvmFileProcessor before) {
		this.before = before;
	}

	/**
	 * The processor that will handle input that arrives <em>on or after</em> the {@link #deadline}.
	 * <p>
	 * This property is OPTIONAL. If it is NOT set, then a {@link PvmFileProcessor} is expected to be set for
	 * {@link #setBefore(PvmFileProcessor)}.
	 */
	public void setOnOrAfter(PvmFileProcessor onOrAfter) {
		this.onOrAfter = onOrAfter;
	}

	@Override
	public void validateConfig() throws ConfigValidationException {
		// Only configured delegates are validated; with neither set this passes, and the first
		// select() throws.
		if (this.before != null) {
			this.before.validateConfig();
		}
		if (this.onOrAfter != null) {
			this.onOrAfter.validateConfig();
		}
	}

	@Override
	public Integer runProcessing(DisplayController controller) throws TechErrorException {
		return select().runProcessing(controller);
	}

	@Override
	public RouteCertificates listDestinations() {
		try {
			// listDestinations declares no checked exception, so a selection failure becomes
			// unchecked.
			return select().listDestinations();
		} catch (TechErrorException e) {
			LOGGER.error("We should not have gotten this far: " + e.getMessage());
			throw new IllegalStateException(e);
		}
	}

	/**
	 * These collaborators are accepted and ignored; nothing is passed on to the delegates.
	 */
	public void setTranslator(ITranslator translator) {
	}

	public void setConfigValidator(ConfigFileValidator configValidator) {
	}

	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
	}

	public void setPvmConfig(PvmConfig pvmConfig) {
	}

	@Override
	public void setWizardState(WizardState wizardState) {
	}

	@Override
	public void setProgressTracker(ProgressTracker progressTracker) {
	}

	public void setSummaryService(SummaryService summaryService) {
	}

	public void setPvgService(PVGService pvgService) {
	}

}
