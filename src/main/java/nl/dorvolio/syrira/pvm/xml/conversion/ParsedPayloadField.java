package nl.dorvolio.syrira.pvm.xml.conversion;

/**
 * One field value cut from a fixed-position line, with its definition, after its mask has been applied.
 */
public class ParsedPayloadField {

	private final FixedLengthField fieldDefinition;
	private final String maskedValue;

	public ParsedPayloadField(FixedLengthField fieldDefinition, String value) {
		this.fieldDefinition = fieldDefinition;
		this.maskedValue = fieldDefinition.getMask() == null ? value : fieldDefinition.getMask().apply(value);
	}

	public String getTag() {
		return fieldDefinition.getTag();
	}

	public String getMaskedValue() {
		return maskedValue;
	}

	public boolean isIgnore() {
		return fieldDefinition.isIgnore();
	}

	public FixedLengthField getFieldDefinition() {
		return fieldDefinition;
	}
}
