package nl.dorvolio.syrira.pvm.service.configvalidator;

/**
 * Checks a route configuration.
 */
public interface ConfigFileValidator {

	void validate() throws ConfigValidationException;
}
