/*
 * Checked exception that the address encryption throws when no key is set or the cipher fails,
 * keeping the cause when there is one.
 */
package nl.dorvolio.syrira.plato.tool.security.exception;

/**
 * Checked exception for a failed encryption.
 */
public class SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityException(String message) {
		super(message);
	}

	public SecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
