package nl.dorvolio.syrira.pvm.service.formulas.impl;

/**
 * Replaces ISO-8859-1 accented letters (0xC0-0xFF) by their plain ASCII letter of the same case, in place;
 * other bytes (and the signs and letters without a plain form) are left alone.
 */
public class DefaultCharacterNormalizerImpl implements CharacterNormalizer {

	private static final String TABLE = "AAAAAAACEEEEIIIIDNOOOOO\u00d7OUUUUY\u00de\u00df"
			+ "aaaaaaaceeeeiiiidnooooo\u00f7ouuuuy\u00fey";

	@Override
	public void normalize(byte[] in) {
		for (int i = 0; i < in.length; i++) {
			int c = in[i] & 0xFF;
			if (c >= 0xC0) {
				in[i] = (byte) TABLE.charAt(c - 0xC0);
			}
		}
	}
}
