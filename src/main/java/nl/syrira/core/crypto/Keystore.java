package nl.syrira.core.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * One PKCS#12 identity: a certificate with its private key, used to sign and decrypt CMS data.
 */
public interface Keystore {

	/** @return the certificate of the identity. */
	X509Certificate getCertificate();

	/** @return the private key belonging to {@link #getCertificate()}. */
	PrivateKey getPrivateKey();
}
