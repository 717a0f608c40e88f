package nl.dorvolio.syrira.pvm.service.validator;

/**
 * Checks the text of an input; {@link #validate(String)} returns null when valid, otherwise the error message
 * (a translation key).
 */
public interface TextValidator {
	String validate(String input) throws TextValidatorException;

	void setParameter(String parameter);

	void setErrorMessage(String errorMessage);
}
