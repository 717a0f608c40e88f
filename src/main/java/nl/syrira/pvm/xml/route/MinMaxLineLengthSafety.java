package nl.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.syrira.pvm.xml.conversion.LineFormatSpecifier;

/**
 * Accepts a line whose length lies between the sum of the field lengths and that sum plus {@code tolerance} (default 2).
 */
public class MinMaxLineLengthSafety implements LineLengthSafety {

	private int tolerance = 2;

	@Override
	public boolean isSafeToParse(LineFormatSpecifier format, String line) {
		int min = 0;
		for (FixedLengthField field : format.getFields()) {
			min += field.getLength();
		}
		return line != null && line.length() >= min && line.length() <= min + tolerance;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}
}
