package nl.dorvolio.syrira.pvm.xml.route.ddd;

import nl.dorvolio.syrira.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Mask that keeps the first {@code charactersToKeep} characters of a value and replaces each other character by
 * {@code blanks}, so a one-character blank keeps the width; with 0 kept the whole value is blanked.
 */
public class BlankingMask implements FieldMaskingFixedPositionXMLEventReader.Mask {

	private String blanks = " ";
	private int charactersToKeep;

	@Override
	public String apply(String value) {
		if (value == null) {
			return null;
		}
		int keep = Math.min(Math.max(charactersToKeep, 0), value.length());
		return value.substring(0, keep) + StringUtils.repeat(blanks, value.length() - keep);
	}

	public void setBlanks(String blanks) {
		this.blanks = blanks;
	}

	public void setCharactersToKeep(int charactersToKeep) {
		this.charactersToKeep = charactersToKeep;
	}
}
