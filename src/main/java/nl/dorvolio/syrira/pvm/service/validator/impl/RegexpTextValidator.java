package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.util.regex.Pattern;

import nl.dorvolio.syrira.pvm.service.validator.TextValidator;

/**
 * Accepts a text only when the whole of it matches the regular expression given as parameter; a missing text
 * counts as empty.
 */
public class RegexpTextValidator implements TextValidator {
	private Pattern pattern;
	private String errorMessage;

	@Override
	public String validate(String input) {
		if (pattern == null || pattern.matcher(input == null ? "" : input).matches()) {
			return null;
		}
		return errorMessage;
	}

	@Override
	public void setParameter(String parameter) {
		this.pattern = Pattern.compile(parameter);
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
