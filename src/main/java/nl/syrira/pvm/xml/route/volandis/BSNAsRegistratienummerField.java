package nl.syrira.pvm.xml.route.volandis;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.impl.GenericField;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.justifiers.Justifier;

public class BSNAsRegistratienummerField extends GenericField {
 	
	public BSNAsRegistratienummerField(){
		super();
		setLabel("built-in:BSN");
		// With an empty list, no Justifier runs on this field.
		List<Justifier> manipulators = new ArrayList<Justifier>();
		setManipulators(manipulators);
	}

	/** Values of 1 to 9 digits are scaled by 1.28 and written as "A" followed by the zero-padded result; other values are returned unchanged. */
	@Override
	public String getValue(PseudonimizationRecordContext pseudonimizationRecordContext) {	
		return convert(super.getValue(pseudonimizationRecordContext));
	}

	private String convert( String value) {
		// matches needs the whole value to be digits, so "12a" or "" is returned unchanged.
		if(value == null     || 
		   !value.matches("\\d{1,9}")) 
			return value;
		double v = Double.parseDouble(value);
		// Example: "12" gives 15.36, rounded to "A000000015". From 781250000 up, the result has
		// ten digits, e.g. "A1000000000".
		return String.format("A%09d", Math.round(v * 1.28));
		
	}
}
