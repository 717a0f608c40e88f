/*
 * Contract of a file processor that is configured through its setters before it runs: the wizard
 * state, progress tracker, translator, config validator, required keys, config, summary and PVG
 * services. runProcessing works on the selection in the wizard state and returns one of the
 * documented exit codes.
 */
package nl.dorvolio.syrira.pvm.service.controller;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;

/**
 * Processes the wizard's selected file and returns an exit code: 0 done; 10 input missing; 20 validation failed;
 * 30 technical error; 50 not allowed to process; 100 sending failed.
 */
public interface PvmFileProcessor {

	void validateConfig() throws ConfigValidationException;

	/**
	 * TechErrorException is declared alongside exit code 30, so a caller has to handle a thrown
	 * technical error as well as that returned code.
	 */
	Integer runProcessing(DisplayController controller) throws TechErrorException;

	void setWizardState(WizardState wizardState);

	void setProgressTracker(ProgressTracker progressTracker);

	RouteCertificates listDestinations();

	void setTranslator(ITranslator translator);

	void setConfigValidator(ConfigFileValidator configValidator);

	void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys);

	void setPvmConfig(PvmConfig pvmConfig);

	void setSummaryService(SummaryService summaryService);

	void setPvgService(PVGService pvgService);
}
