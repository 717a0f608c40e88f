package nl.dorvolio.syrira.pvm.preexecution;

/**
 * The outcome of a {@link PreExecutionProcess} worth reporting.
 */
public class ProcessResult {

	private final String message;

	public ProcessResult(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
