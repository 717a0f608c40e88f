/*
 * Buffers everything written and only builds the CMS message at close. The bytes are signed with
 * the signer keystore's key and certificate, the encoded SignedData is enveloped for every
 * recipient certificate, and the result goes to the sink in one write.
 * CmsSecuredInputStreamFactory reverses these steps.
 */
package nl.syrira.core.crypto.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import nl.syrira.core.crypto.Keystore;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Collects the bytes written to it and on {@link #close()} writes them to the sink as CMS: a SignedData (SHA256withRSA,
 * signer certificate included) enveloped (AES-256-CBC) for every recipient certificate. Closes the sink.
 */
public class CmsSecuredOutputStream extends OutputStream {

	/** Provider instance used for all CMS work, so no registered BouncyCastle provider is needed. */
	static final Provider BC = new BouncyCastleProvider();

	/**
	 * Holds the whole content in memory; nothing reaches the sink before close.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final OutputStream sink;
	private final Keystore signer;
	private final Certificate[] recipients;
	private boolean closed;

	public CmsSecuredOutputStream(OutputStream sink, Keystore signer, Certificate[] recipients) {
		this.sink = sink;
		this.signer = signer;
		this.recipients = recipients;
	}

	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		buffer.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		// Set before the work starts, so a close that failed is not attempted again and the sink
		// is closed only once.
		closed = true;
		try {
			X509Certificate cert = signer.getCertificate();
			CMSSignedDataGenerator sg = new CMSSignedDataGenerator();
			// The digest calculator and the content signer both use the BC instance, and the
			// signer's private key has to be an RSA key to suit SHA256withRSA.
			sg.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(
					new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(signer.getPrivateKey()), cert));
			// Including the certificate lets the reader find it by signer ID and verify the
			// signature.
			sg.addCertificate(new JcaX509CertificateHolder(cert));
			// Passing true encapsulates the content inside the SignedData, which is where the
			// reader takes it from through getSignedContent.
			CMSSignedData signed = sg.generate(new CMSProcessableByteArray(buffer.toByteArray()), true);

			CMSEnvelopedDataGenerator eg = new CMSEnvelopedDataGenerator();
			for (Certificate r : recipients) {
				// Each recipient gets a key-transport recipient info. A certificate that is not an
				// X509Certificate fails the cast and surfaces as the wrapped IOException.
				eg.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) r).setProvider(BC));
			}
			// Marking the content type as signedData tells the reader that the decrypted bytes are
			// a SignedData structure.
			sink.write(eg.generate(new CMSProcessableByteArray(CMSObjectIdentifiers.signedData, signed.getEncoded()),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(BC).build()).getEncoded());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Failures other than IOException, such as CMS or key errors, become IOExceptions that
			// carry their message, so callers only see close's declared exception type.
			throw new IOException("Cannot create CMS data: " + e.getMessage(), e);
		} finally {
			// The sink is closed whether or not the message was written.
			sink.close();
		}
	}
}
