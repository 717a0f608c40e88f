package nl.dorvolio.syrira.pvm.service.config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Placeholder configurer that decrypts property values written as "encrypted:" + Base64(IV + AES-GCM cipher text)
 * with the application key; other values are used as written. A value that cannot be decrypted is logged and
 * used as written.
 */
@SuppressWarnings("deprecation")
public class PasswordDecryptingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
	private static final Logger LOG = Logger.getLogger(PasswordDecryptingPropertyPlaceholderConfigurer.class);
	public static final String PREFIX = "encrypted:";
	private static final byte[] KEY = "SyriRa-PVM-cfg#1".getBytes(StandardCharsets.US_ASCII);
	private static final int IV_LENGTH = 12;

	private List<String> expectedCryptedKeys = new ArrayList<String>();

	/** @param expectedCryptedKeys keys whose values should be stored encrypted (a plain value is warned about) */
	public void setExpectedCryptedKeys(List<String> expectedCryptedKeys) {
		this.expectedCryptedKeys = expectedCryptedKeys;
	}

	@Override
	protected String convertProperty(String propertyName, String propertyValue) {
		return convert(propertyName, propertyValue);
	}

	/** @return the decrypted value when it carries the prefix, otherwise the value unchanged */
	public String convert(String key, String value) {
		if (value == null || !value.startsWith(PREFIX)) {
			if (expectedCryptedKeys.contains(key)) {
				LOG.warn("Property " + key + " is not stored encrypted");
			}
			return value;
		}
		try {
			byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LOG.warn("Property " + key + " cannot be decrypted, using it as written: " + e);
			return value;
		}
	}

	/** @return the value in the encrypted form {@link #convert(String, String)} reads */
	public static String encrypt(String plain) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] ct = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] data = Arrays.copyOf(iv, IV_LENGTH + ct.length);
		System.arraycopy(ct, 0, data, IV_LENGTH, ct.length);
		return PREFIX + Base64.getEncoder().encodeToString(data);
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
