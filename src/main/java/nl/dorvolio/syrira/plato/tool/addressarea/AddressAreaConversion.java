/*
 * Looks up an area number for a postcode in a semicolon table that is loaded on the first lookup.
 * It also turns an address into hex AES cipher text under a key hashed from the configured string.
 * Both paths normalise input the same way: null becomes empty, whitespace is removed and letters
 * are upper-cased, so " 1234 ab" and "1234AB" match. Setting another table file clears the cache.
 */
package nl.dorvolio.syrira.plato.tool.addressarea;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import nl.dorvolio.syrira.plato.tool.security.exception.SecurityException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Finds the area (wijk) number of an address in a postcode-to-area table and encrypts the address (AES with a key
 * derived from the configured key, deterministic, as hex). Table lines: <tt>postcode4;letters;area</tt>, letters empty
 * or <tt>*</tt> for the whole postcode4; lines starting with # are comments.
 */
public class AddressAreaConversion {

	private Resource areaFile = new ClassPathResource("addressarea/postcode-area.csv");
	private String key;
	private Map<String, String> areas;

	/** @return the area number, null when unknown */
	public String determineAreaNumber(String pcCijfers, String pcLetters, String huisnummer, String toevoeging) {
		String pc4 = normalize(pcCijfers);
		if (pc4.isEmpty()) {
			return null;
		}
		// The exact key is tried first, then the postcode4 wildcard: for 1234 ab the lookup tries
		// "1234AB", then "1234*". The house number and addition play no part.
		String area = areas().get(pc4 + normalize(pcLetters));
		return area != null ? area : areas().get(pc4 + "*");
	}

	/** @return the normalised address AES-encrypted, in hex */
	public String encrypt(String pcCijfers, String pcLetters, String huisnummer, String toevoeging)
			throws SecurityException {
		if (key == null) {
			throw new SecurityException("No address encryption key configured");
		}
		// The parts are joined with semicolons after normalising, e.g. "1234AB;12;A", so spacing
		// and case variants of one address encrypt identically.
		String address = normalize(pcCijfers) + normalize(pcLetters) + ";" + normalize(huisnummer) + ";"
				+ normalize(toevoeging);
		try {
			// SHA-256 of the key string gives 32 bytes, an AES-256 key. With no IV, the same
			// address and key always yield the same hex.
			byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			return Hex.encodeHexString(cipher.doFinal(address.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new SecurityException("Address encryption failed", e);
		}
	}

	private static String normalize(String s) {
		return StringUtils.deleteWhitespace(StringUtils.defaultString(s)).toUpperCase();
	}

	/**
	 * Synchronized so that concurrent first lookups load the table once. The field is set only
	 * after a full read, so a read failure leaves it null and the next call retries.
	 */
	private synchronized Map<String, String> areas() {
		if (areas == null) {
			Map<String, String> table = new HashMap<String, String>();
			try (InputStream in = areaFile.getInputStream()) {
				for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
					String[] f = line.split(";");
					// Only lines with exactly three fields count; split drops trailing empty
					// strings, so a line whose area field is empty is skipped. An empty letters
					// field and * are both stored under postcode4 plus *.
					if (f.length == 3 && !line.startsWith("#")) {
						String letters = normalize(f[1]);
						table.put(normalize(f[0]) + (letters.isEmpty() ? "*" : letters), f[2].trim());
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read area file " + areaFile, e);
			}
			areas = table;
		}
		return areas;
	}

	public synchronized void setAreaFile(Resource areaFile) {
		this.areaFile = areaFile;
		// Clearing the cache makes the next lookup read the new file.
		this.areas = null;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
