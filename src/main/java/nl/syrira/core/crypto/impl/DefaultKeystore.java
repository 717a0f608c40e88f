package nl.syrira.core.crypto.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import nl.syrira.core.crypto.Keystore;

/**
 * Keystore read from a PKCS#12 (.p12/.pfx) file; takes its first key entry.
 */
public class DefaultKeystore implements Keystore {

	private X509Certificate certificate;
	private PrivateKey privateKey;

	/**
	 * @param keystorePath PKCS#12 file
	 * @param password password of the file and its key
	 * @throws IOException when path or password is missing, or the file cannot be read or holds no key
	 */
	public DefaultKeystore(String keystorePath, String password) throws IOException {
		if (keystorePath == null) {
			throw new IOException("No keystore (p12) file configured");
		}
		if (password == null) {
			throw new IOException("No password for keystore " + keystorePath);
		}
		char[] pw = password.toCharArray();
		try (InputStream in = new FileInputStream(keystorePath)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (ks.isKeyEntry(alias)) {
					privateKey = (PrivateKey) ks.getKey(alias, pw);
					certificate = (X509Certificate) ks.getCertificate(alias);
					return;
				}
			}
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new IOException("Cannot read keystore " + keystorePath + ": " + e.getMessage(), e);
		}
		throw new IOException("No private key in keystore " + keystorePath);
	}

	@Override
	public X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
