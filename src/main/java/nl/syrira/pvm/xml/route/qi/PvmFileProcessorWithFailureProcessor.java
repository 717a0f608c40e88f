/*
 * Runs a primary file processor and, when its result counts as a failure, runs a secondary
 * processor as a fallback with a silent display. While the primary runs it sees a wrapped progress
 * tracker that never reports finished. The real tracker is therefore marked finished only when the
 * whole sequence, including any secondary run, is over, or when the primary throws. Before the
 * secondary runs, the working directory is logged, the report is copied aside and the directory is
 * cleaned. Settings belong on the wrapped processors, and the setters for those properties throw.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.SwingPVMControllerImpl;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class PvmFileProcessorWithFailureProcessor
		implements PvmFileProcessor, InitializingBean {
	private static final String INIT_FAILURE_MESSAGE = 
			"Please initialize the primary and secondary processors as normal. Set only the \"primary\", \"secondary\", \"progressTracker\", \"workingDirService\" and \"wizardState\" properties on the PvmFileProcessorWithSecondaryProcessor.";

	private static final Logger LOGGER = Logger.getLogger( PvmFileProcessorWithFailureProcessor.class );

	private PvmFileProcessor primary;

	private PvmFileProcessor secondary;

	private WizardState wizardState;

	private ProgressTracker progressTracker;

	private WorkingDirService workingDirService;

	private PropertiesUtil propertiesUtil = new PropertiesUtil();

	private boolean guiFailureSignaled = false;

	@Override
	public void validateConfig() throws ConfigValidationException {
		// The primary's validation errors propagate; a missing secondary is only logged because it
		// is optional.
		primary.validateConfig();
		if ( secondary == null ) {
			LOGGER.error( "Failure (secondary) processor not set. Are you sure that this is intentional?" );
		}
		else {
			secondary.validateConfig();
		}
	}

	@Override
	public Integer runProcessing( DisplayController controller )
			throws TechErrorException {
		// never end until we've really done the 2nd processing step
		NeverEndingProgressTracker trackerForPrimary = new NeverEndingProgressTracker( progressTracker );
		// Replaces the primary's tracker on each run with a wrapper around the real one.
		primary.setProgressTracker( trackerForPrimary );
		Integer result;
		try {
			result = primary.runProcessing( controller );
		}
		catch ( TechErrorException | RuntimeException e ) {
			// The wrapper ignored the primary's own finish signal, so the real tracker is marked
			// finished here before rethrowing.
			progressTracker.setFinished( true );
			throw e;
		}
		// A null result never triggers the secondary, and whatever the secondary does, the
		// primary's result is what gets returned.
		if ( result != null && this.isFailure( result, controller ) && secondary != null ) {
			LOGGER.info(
					"Running failure processor, first processor's result: " + result );
			runSecondaryProcessing();
		}
		else {
			LOGGER.debug( "Not running failure processor." );
		}
		progressTracker.setFinished( true );
		return result;
	}

	protected boolean isFailure( int result, DisplayController controller ) {
		// Only when a GUI failure has been signalled or the controller is not a
		// SwingPVMControllerImpl do the codes 20, 30 and 100 count as failure; with that Swing
		// controller and no signal, every result counts as success.
		if ( guiFailureSignaled
				|| !( controller instanceof SwingPVMControllerImpl ) ) {
			if ( result == 20
					|| result == 30
					|| result == 100 ) {
				return true;
			}
		}
		else {
			// Swing controller without a signaled failure
			return false;
		}
		return false;
	}

	protected void clean( WorkingDirService workingDirService )
			throws TechErrorException {
		File dir = workingDirService.getWorkingDir();
		String contents = ls( dir );
		LOGGER.info( "working-dir (" + dir + "):\n" + contents );
		// Listing, report copy and clean run in this order; the second listing runs only if the
		// directory still exists after the clean.
		copyReportToAlt();
		workingDirService.clean();
		if ( dir.exists() ) {
			contents = ls( dir );
			LOGGER.debug( "(after clean) working-dir:\n" + contents );
		}
	}

	protected void copyReportToAlt() {
		File report = new File( wizardState.getReportLocation() );
		File alt = new File( wizardState.getReportLocation() + "_fif" );
		// Registered before copying, so the _fif file is removed when the JVM exits even if the
		// copy below is skipped or fails.
		alt.deleteOnExit();
		// Only regular files longer than ten bytes are copied; a failed copy is logged at debug
		// level and ignored.
		if ( report.exists() && report.isFile() && report.length() > 10 ) {
			try {
				FileUtils.copyFile( report, alt );
			}
			catch ( IOException e ) {
				LOGGER.debug( "Copy to alt failed...", e );
			}
		}
	}

	String ls( File dir ) {
		StringBuilder buf = new StringBuilder();
		try ( DirectoryStream< Path > ls = Files.newDirectoryStream( Paths.get( dir.getPath() ) ) ) {
			for ( Path f : ls ) {
				// One line per entry: file name, a tab, then its length in bytes. A listing error
				// is logged and whatever was gathered so far is returned.
				buf.append( f.getFileName() ).append( "\t" )
						.append( f.toFile().length() ).append( "\n" );
			}
		}
		catch ( IOException e ) {
			LOGGER.warn( "Could not list " + dir.getPath() + ": " + e.getMessage(), e );
		}
		return buf.toString();
	}

	private void runSecondaryProcessing() {
		try {
			clean( workingDirService );
			propertiesUtil.createPvgProperties( null );
			DisplayController ignoreDisplayController = new IgnoreDisplayController();
			// The secondary gets a new WizardState built from the current one and a display that
			// shows nothing and approves any send request.
			WizardState dummyWizardState = new WizardState( wizardState );
			secondary.setWizardState( dummyWizardState );
			secondary.runProcessing( ignoreDisplayController );
		}
		catch ( Exception exception ) {
			// Any failure of the secondary, checked or unchecked, is logged rather than thrown, so
			// it cannot replace the primary's result or skip marking the tracker finished.
			LOGGER.warn( "A problem occurred during the secondary processing, see debug logging for details.: " + exception );
			LOGGER.debug( exception, exception );
		}
	}

	public void setPrimary( PvmFileProcessor primary ) {
		this.primary = primary;
	}

	public void setSecondary( PvmFileProcessor secondary ) {
		this.secondary = secondary;
	}

	public void setGuiFailureSignaled( boolean guiFailureSignaled ) {
		this.guiFailureSignaled = guiFailureSignaled;
	}

	public void afterPropertiesSet() throws Exception {
		// Checked once Spring has injected the properties; the secondary may be absent.
		if ( primary == null || wizardState == null
				|| progressTracker == null || workingDirService == null ) {
			throw new RuntimeException( INIT_FAILURE_MESSAGE );
		}
	}

	public void setTranslator( ITranslator translator ) {
		// Properties such as the translator must be set on the primary and secondary beans
		// themselves, so injecting one here fails at once.
		throw new UnsupportedOperationException( INIT_FAILURE_MESSAGE );
	}

	public void setConfigValidator( ConfigFileValidator configValidator ) {
		throw new UnsupportedOperationException( INIT_FAILURE_MESSAGE );
	}

	public void setRequiredTranslatorKeys(
			RequiredTranslatorKeys requiredTranslatorKeys ) {
		throw new UnsupportedOperationException( INIT_FAILURE_MESSAGE );
	}

	public void setPvmConfig( PvmConfig pvmConfig ) {
		throw new UnsupportedOperationException( INIT_FAILURE_MESSAGE );
	}

	@Override
	public void setWizardState( WizardState wizardState ) {
		this.wizardState = wizardState;
	}

	@Override
	public void setProgressTracker( ProgressTracker progressTracker ) {
		this.progressTracker = progressTracker;
	}

	public void setSummaryService( SummaryService summaryService ) {
		throw new UnsupportedOperationException( INIT_FAILURE_MESSAGE );
	}

	public void setPvgService( PVGService pvgService ) {
		throw new UnsupportedOperationException( INIT_FAILURE_MESSAGE );
	}

	@Override
	public RouteCertificates listDestinations() {
		// Destinations come from the primary only.
		return primary.listDestinations();
	}

	public void setWorkingDirService( WorkingDirService workingDirService ) {
		this.workingDirService = workingDirService;
	}

	public void setPropertiesUtil( PropertiesUtil propertiesUtil ) {
		this.propertiesUtil = propertiesUtil;
	}

	// Keep track of being finished, actually be finished at real finish.
	class NeverEndingProgressTracker extends ProgressTracker {
		/**
		 * The overridden getters and setters forward progress and messages to this tracker; only
		 * the finished flag is held back.
		 */
		private final ProgressTracker decoratedTracker;

		public NeverEndingProgressTracker( ProgressTracker trackerToDecorate ) {
			this.decoratedTracker = trackerToDecorate;
		}

		public boolean isFinished() {
			// Always false, so the display keeps running while a secondary run may still follow.
			return false;
		}

		@Override
		public void setFinished( boolean finished ) {
			// NO-OP
		}

		@Override
		public int getMaxProgress() {
			return decoratedTracker.getMaxProgress();
		}

		@Override
		public void setMaxProgress( int maxProgress ) {
			decoratedTracker.setMaxProgress( maxProgress );
		}

		@Override
		public String getMessage() {
			return decoratedTracker.getMessage();
		}

		@Override
		public void setMessage( String msg ) {
			decoratedTracker.setMessage( msg );
		}

		@Override
		public int getProgress() {
			return decoratedTracker.getProgress();
		}

		@Override
		public void setProgress( int currentProgress ) {
			decoratedTracker.setProgress( currentProgress );
		}

		@Override
		public void increaseProgress( int amount ) {
			decoratedTracker.increaseProgress( amount );
		}

		@Override
		public boolean isDeterministic() {
			return decoratedTracker.isDeterministic();
		}

		@Override
		public void setDeterministic( boolean deterministic ) {
			decoratedTracker.setDeterministic( deterministic );
		}
	}

	/**
	 * Used for the unattended secondary run: errors are swallowed, sends are confirmed and the
	 * abort exit code is 0, while launching and file pre-processing are unsupported.
	 */
	static class IgnoreDisplayController implements DisplayController {

		@Override
		public void showError( String errorMsg ) {
		}

		public void showTechError( String msg, String cause ) {
		}

		@Override
		public void showGenericError( String msg, String cause ) {
		}

		public boolean confirmSend( ProcessingResult processingResult ) {
			// Approves every send without asking, since no user sees the secondary run.
			return true;
		}

		public int getExitCodeOnAbort() {
			return 0;
		}

		public Integer launch( String files, boolean singleInstanceCheck ) {
			throw new UnsupportedOperationException();
		}

		public void setFilePreProcessor(FileSelectionPreProcessor filePreProcessor) {
			throw new UnsupportedOperationException();
		}

	}
}
