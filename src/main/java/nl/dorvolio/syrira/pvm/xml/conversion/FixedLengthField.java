package nl.dorvolio.syrira.pvm.xml.conversion;

import java.util.Map;

/**
 * A field of a fixed-position line: {@code length} characters named {@code tag}, with an optional
 * {@link FieldMaskingFixedPositionXMLEventReader.Mask}, an ignore flag (left out of the output) and extra attributes
 * for its element. A tag {@code emit_hack:<type>} marks a fake field that carries the record type for an emitter.
 */
public class FixedLengthField {

	private String tag;
	private int length;
	private FieldMaskingFixedPositionXMLEventReader.Mask mask;
	private boolean ignore;
	private Map<String, String> attributes;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public FieldMaskingFixedPositionXMLEventReader.Mask getMask() {
		return mask;
	}

	public void setMask(FieldMaskingFixedPositionXMLEventReader.Mask mask) {
		this.mask = mask;
	}

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
