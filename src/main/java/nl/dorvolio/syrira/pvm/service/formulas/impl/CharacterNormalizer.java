package nl.dorvolio.syrira.pvm.service.formulas.impl;

/**
 * Maps ISO-8859-1 name characters to a canonical set, byte for byte, in place.
 */
public interface CharacterNormalizer {

	void normalize(byte[] in);
}
