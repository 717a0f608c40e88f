package nl.dorvolio.syrira.pvm.xml.conversion;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of one kind of fixed-position line: contiguous fields from position 0, and an optional key (the
 * record type of lines in this format).
 */
public class LineFormatSpecifier {

	private String key;
	private List<FixedLengthField> fields = new ArrayList<FixedLengthField>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<FixedLengthField> getFields() {
		return fields;
	}

	public void setFields(List<FixedLengthField> fields) {
		this.fields = fields;
	}
}
