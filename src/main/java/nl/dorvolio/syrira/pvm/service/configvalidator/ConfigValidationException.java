/*
 * Checked exception for a configuration that does not pass validation; it carries only a message
 * and no cause.
 */
package nl.dorvolio.syrira.pvm.service.configvalidator;

/**
 * The configuration is not valid.
 */
public class ConfigValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigValidationException(String message) {
		super(message);
	}
}
