package nl.dorvolio.syrira.pvm.service.validator;

/**
 * Signals that a {@link TextValidator} could not decide, e.g. because a remote service could not be reached.
 */
public class TextValidatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public TextValidatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
