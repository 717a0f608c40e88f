/*
 * Base for validators that check one labeled value per record. validate fetches the value and
 * passes it, with the record's source references, to validateValue. Subclasses report failures
 * through createError, which needs the factory given to setValidationDescriptionFactory
 * beforehand.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextValidator;

/**
 * Validates the value of one label in each record that has it; errors carry the configured code, field, message and
 * fatality, with the value as content.
 */
public abstract class SingleValueValidator implements PseudonimizationRecordContextValidator {

	protected String label;
	protected int code;
	protected String field;
	protected String errorMessage;
	/**
	 * Errors are fatal unless configured otherwise.
	 */
	protected boolean fatal = true;
	private ValidationDescriptionFactory factory;

	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		String value = pc.getValue(label);
		// A record without the label passes, but an empty string is still validated.
		if (value == null) {
			return null;
		}
		return validateValue(value, pc.getSourceRef(), pc.getAdditionalSourceRef());
	}

	protected abstract ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef);

	protected ValidationDescription createError(String value, String sourceRef, String additionalSourceRef) {
		// When no field is configured, the label names the field in the error.
		return factory.create(code, field == null ? label : field, errorMessage, value, sourceRef, fatal,
				additionalSourceRef);
	}

	public ValidationDescription beforeFirstRecord() {
		// Reports nothing before the first record.
		return null;
	}

	public abstract ValidationDescription afterLastRecord();

	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}
}
