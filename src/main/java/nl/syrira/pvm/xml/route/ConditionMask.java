package nl.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.syrira.pvm.xml.route.ddd.BlankingMask;

/**
 * ConditionMask handles DDD mask strategies for field or value dependent on
 * input.
 */

public class ConditionMask implements FieldMaskingFixedPositionXMLEventReader.Mask {

    /**
     * Without setOtherwise, values failing the condition are blanked entirely with spaces, keeping
     * no characters.
     */
    public ConditionMask() {
        BlankingMask blankEntirely = new BlankingMask();
        blankEntirely.setBlanks(" ");
        blankEntirely.setCharactersToKeep(0);
        otherwise = blankEntirely;
    }

	boolean ignoreCase = false;
	String compareValue;
	String regex;

	private FieldMaskingFixedPositionXMLEventReader.Mask when;
	private FieldMaskingFixedPositionXMLEventReader.Mask otherwise;

	/**
	 * when has no default and must be set whenever a condition can hold.
	 */
	public String apply(String value) {
		if (conditionHolds(value)) {
			return when.apply(value);
		}
		return otherwise.apply(value);
	}

	/**
	 * regex takes precedence over compareValue; with neither set, otherwise always applies.
	 */
	protected boolean conditionHolds(String value) {
		if (null != regex) {
			return valueMatches(regex, value);
		}
		if (null != compareValue) {
			if (ignoreCase) {
				return valueEqualsIgnoreCase(compareValue, value);
			}
			return valueEquals(compareValue, value);
		}
		return false;
	}

	protected boolean valueEquals(String reference, String value) {
		// reference is non-null here; a null value yields false.
		return (reference.equals(value));
	}

	protected boolean valueEqualsIgnoreCase(String reference, String value) {
		return (reference.equalsIgnoreCase(value));
	}

	protected boolean valueMatches(String regex, String value) {
		// Matches the whole value, not a substring; a null value throws NullPointerException.
		return value.matches(regex);
	}

	/**
	 * @param compareValue the compareValue to set
	 */
	public void setCompareValue(String compareValue) {
		this.compareValue = compareValue;
	}

	/**
	 * @param bool the compareValue ignoreCase to set
	 */
	public void setIgnoreCase(boolean bool) {
		this.ignoreCase = bool;
	}

	/**
	 * @param regex the regex to set
	 */
	public void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * @param when the when to set
	 */
	public void setWhen(FieldMaskingFixedPositionXMLEventReader.Mask when) {
		this.when = when;
	}

	/**
	 * @param otherwise the otherwise to set
	 */
	public void setOtherwise(FieldMaskingFixedPositionXMLEventReader.Mask otherwise) {
		this.otherwise = otherwise;
	}
}
