package nl.dorvolio.syrira.pvm.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Loads keystore files and takes the certificate out of a single-entry keystore.
 */
public class CertificateUtil {

	/**
	 * @param type keystore type, e.g. "PKCS12"
	 * @param path keystore file
	 * @param password password of the file
	 */
	public KeyStore getKeyStore(String type, String path, String password) throws GeneralSecurityException,
			IOException {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password == null ? null : password.toCharArray());
		}
		return ks;
	}

	/** @return the certificate of the keystore's first (normally only) entry. */
	public Certificate getSingleCertificate(KeyStore keyStore) throws KeyStoreException {
		Enumeration<String> aliases = keyStore.aliases();
		if (!aliases.hasMoreElements()) {
			throw new KeyStoreException("Keystore has no entries");
		}
		return keyStore.getCertificate(aliases.nextElement());
	}
}
