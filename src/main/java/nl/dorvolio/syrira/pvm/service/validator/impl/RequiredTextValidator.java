package nl.dorvolio.syrira.pvm.service.validator.impl;

import nl.dorvolio.syrira.pvm.service.validator.TextValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Rejects a missing or blank text with its error message. The parameter is not used.
 */
public class RequiredTextValidator implements TextValidator {
	private String errorMessage;

	@Override
	public String validate(String input) {
		return StringUtils.isBlank(input) ? errorMessage : null;
	}

	@Override
	public void setParameter(String parameter) {
		// no parameter used
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
