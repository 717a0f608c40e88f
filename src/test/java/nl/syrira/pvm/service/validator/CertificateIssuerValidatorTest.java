/*
 * Checks CertificateIssuerValidator against PKCS12 files that p12 generates. A rejected issuer
 * gives ValidationDescription 1081, and allow, regexp and issuerKey change what is rejected. JUnit
 * makes a new test instance for each test, so settings changed in one test do not reach the next.
 */
package nl.syrira.pvm.service.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.util.CertificateUtil;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateIssuerValidatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CertificateIssuerValidator validator = new CertificateIssuerValidator();

	{
		validator.setCertificateUtil(new CertificateUtil());
	}

	@Test
	public void vecozoIssuedCertificateGives1081UnlessAllowed() throws Exception {
		String vecozo = p12("CN=UZI test CA,O=VECOZO B.V.,C=NL", "CN=Praktijk");
		ValidationDescription error = validator.validate(vecozo, "pw");
		assertEquals(1081, error.getCode());
		assertEquals("certificate.unsupported.issuer", error.getErrorMsg());
		assertTrue(error.isFatal());
		validator.setAllow(true);
		assertNull(validator.validate(vecozo, "pw"));
	}

	@Test
	public void issuerPatternIsMatchedOnTheIssuerKeyAndSelfSignedPasses() throws Exception {
		String other = p12("CN=Other CA,O=Example Trust", "CN=Praktijk");
		assertNull(validator.validate(other, "pw"));
		// A self-signed certificate passes by default, even with Vecozo in its name.
		assertNull(validator.validate(p12(null, "CN=Zelf,O=Vecozo"), "pw"));
		// Matches Example Trust in the issuer, so the other certificate is now rejected.
		validator.setRegexp("(?i).*example.*");
		assertEquals(1081, validator.validate(other, "pw").getCode());
		// With issuerKey CN, only the CN value Other CA is tested: example is absent from it, so
		// it passes, while Other.* matches it and rejects it.
		validator.setIssuerKey("CN");
		assertNull(validator.validate(other, "pw"));
		validator.setRegexp("Other.*");
		assertEquals(1081, validator.validate(other, "pw").getCode());
	}

	/** A PKCS12 (password "pw") with one entry for subject, issued by issuer (null: self-signed). */
	private String p12(String issuer, String subject) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		KeyPair ca = generator.generateKeyPair();
		// For a self-signed certificate the subject signs its own key, and the issuer name becomes
		// the subject.
		KeyPair me = issuer == null ? ca : generator.generateKeyPair();
		Date now = new Date();
		// Serial 1, valid from now for 86400000 ms (one day), signed with SHA256withECDSA by the
		// issuer's key.
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name(issuer == null ? subject : issuer), BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), new X500Name(subject), me.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(ca.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty keystore; no entry can be added before it.
		ks.load(null, null);
		ks.setKeyEntry("me", me.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		File f = tmp.newFile();
		try (OutputStream out = new FileOutputStream(f)) {
			ks.store(out, "pw".toCharArray());
		}
		return f.getPath();
	}
}
