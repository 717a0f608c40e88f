/*
 * Settings bean that a labelled input reads to build its label, field and validation. It defaults
 * to 15 columns, plain text and an empty list of validators.
 */
package nl.dorvolio.syrira.pvm.service.certificate;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.service.validator.TextValidator;

/**
 * Describes one labelled text input: field id, translation keys of label, tooltip and placeholder, number of
 * columns, its type and the ordered validators of its text.
 */
public class Model {
	private String fieldName;
	private String labelText;
	private String tooltip;
	private String placeholder;
	private int columns = 15;
	private ModelType type = ModelType.TEXT;
	private List<TextValidator> validators = new ArrayList<TextValidator>();

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public ModelType getType() {
		return type;
	}

	public void setType(ModelType type) {
		this.type = type;
	}

	/**
	 * Returns the live list, so a change made through it or through addValidator applies the next
	 * time an input built from this model validates.
	 */
	public List<TextValidator> getValidators() {
		return validators;
	}

	public void setValidators(List<TextValidator> validators) {
		// Copies the given list, so later changes to the caller's list do not reach the model;
		// passing a null list throws.
		this.validators = new ArrayList<TextValidator>(validators);
	}

	public void addValidator(TextValidator validator) {
		validators.add(validator);
	}
}
