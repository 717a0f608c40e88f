package nl.dorvolio.syrira.pvm.service.formulas;

import java.nio.charset.StandardCharsets;

import nl.dorvolio.syrira.pvm.service.formulas.impl.CharacterNormalizer;
import nl.dorvolio.syrira.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl;
import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRules;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helpers for pseudonymisation: ISO-8859-1 coding, character and name normalisation, and digests.
 * Without name rules, normalizeName only normalises the characters.
 */
public class Formulas {

	private CharacterNormalizer characterNormalizer = new DefaultCharacterNormalizerImpl();
	private NameNormalisationRules nameNormalisationRules;

	public void setCharacterNormalizer(CharacterNormalizer characterNormalizer) {
		this.characterNormalizer = characterNormalizer;
	}

	public void setNameNormalisationRules(NameNormalisationRules nameNormalisationRules) {
		this.nameNormalisationRules = nameNormalisationRules;
	}

	/** Normalises the ISO-8859-1 name bytes in place with the character normaliser; returns the same array. */
	public byte[] universalNameChars(byte[] in) {
		characterNormalizer.normalize(in);
		return in;
	}

	public String decodeFrom8859_1(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	public byte[] encodeTo8859_1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The name with its characters normalised, then the name rules applied for the gender code ("9" = unknown); null stays null. */
	public String normalizeName(String name, String gender) {
		if (name == null) {
			return null;
		}
		String n = decodeFrom8859_1(universalNameChars(encodeTo8859_1(name)));
		return nameNormalisationRules == null ? n : nameNormalisationRules.applyNormalisationRules(n, gender);
	}

	/** Lowercase hex MD5 of the ISO-8859-1 bytes; null counts as the empty string. */
	public String md5(String s) {
		return Hex.encodeHexString(DigestUtils.md5(encodeTo8859_1(s == null ? "" : s)));
	}

	/** SHA3-256 digest. */
	public byte[] sha3(byte[] in) {
		return DigestUtils.sha3_256(in);
	}

	/** SHA-256 digest. */
	public byte[] sha256(byte[] in) {
		return DigestUtils.sha256(in);
	}
}
