package nl.syrira.core.crypto.impl;

import static nl.syrira.core.crypto.impl.CmsSecuredOutputStream.BC;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

import nl.syrira.core.crypto.Keystore;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Opens CMS data made by {@link CmsSecuredOutputStream}: decrypts it with the keystore's key, verifies the signature
 * against the included signer certificate and serves the content.
 */
public class CmsSecuredInputStreamFactory {

	/**
	 * Reads and closes {@code raw}.
	 * 
	 * @throws IOException when the data is not CMS, not meant for the keystore, or its signature does not verify
	 */
	@SuppressWarnings("unchecked")
	public CmsSecuredInputStream openStream(InputStream raw, Keystore keystore) throws IOException {
		byte[] data;
		try {
			data = IOUtils.toByteArray(raw);
		} finally {
			raw.close();
		}
		try {
			RecipientInformation ri = new CMSEnvelopedData(data).getRecipientInfos().get(
					new JceKeyTransRecipientId(keystore.getCertificate()));
			if (ri == null) {
				throw new IOException("CMS data not encrypted for " + keystore.getCertificate().getSubjectX500Principal());
			}
			CMSSignedData signed = new CMSSignedData(ri.getContent(
					new JceKeyTransEnvelopedRecipient(keystore.getPrivateKey()).setProvider(BC)));
			for (SignerInformation si : signed.getSignerInfos().getSigners()) {
				for (Object o : signed.getCertificates().getMatches(si.getSID())) {
					X509CertificateHolder holder = (X509CertificateHolder) o;
					if (si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder))) {
						return new CmsSecuredInputStream((byte[]) signed.getSignedContent().getContent(),
								new JcaX509CertificateConverter().getCertificate(holder));
					}
				}
			}
			throw new IOException("No verified signer in CMS data");
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot open CMS data: " + e.getMessage(), e);
		}
	}
}
