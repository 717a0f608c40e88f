package nl.dorvolio.syrira.pvm.preexecution;

/**
 * A step run before PVM processing.
 */
public interface PreExecutionProcess {

	/** @return what to report, or null for nothing */
	ProcessResult execute();
}
