/*
 * Checked exception for a technical failure, such as an unpack error, carrying a message and
 * optionally its cause.
 */
package nl.dorvolio.syrira.pvm;

/**
 * A technical error that aborts processing.
 */
public class TechErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public TechErrorException(String message) {
		super(message);
	}

	public TechErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
