package nl.syrira.core.crypto.impl;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

/**
 * The decrypted, signature-checked content of CMS data made by {@link CmsSecuredOutputStream}; see
 * {@link CmsSecuredInputStreamFactory}.
 */
public class CmsSecuredInputStream extends ByteArrayInputStream {

	private final X509Certificate signer;

	CmsSecuredInputStream(byte[] content, X509Certificate signer) {
		super(content);
		this.signer = signer;
	}

	/** @return the certificate whose signature over the content was verified. */
	public X509Certificate findSigner() {
		return signer;
	}
}
