/*
 * Reads the single certificate from a PKCS12 keystore and checks its issuer against a regular
 * expression. The issuer value is the attribute named by issuerKey, or a marker string when the
 * certificate is self-signed. A match produces the configured ValidationDescription unless allow
 * is set. A null result means no error, and that includes a failure to load or read the keystore,
 * which is only logged.
 */
package nl.syrira.pvm.service.validator;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.util.CertificateUtil;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;

public class CertificateIssuerValidator implements CertificateValidator {
	private static final Logger LOGGER = Logger.getLogger(CertificateIssuerValidator.class);
	private CertificateUtil certificateUtil;

	/**
	 * An attribute name in BCStyle form, such as "O" or "CN". An unknown name makes getIssuer
	 * throw.
	 */
	private String issuerKey = "O";
	private boolean allow = false;
	private int code = 1081;
	private String errorMsg = "certificate.unsupported.issuer";
	private boolean fatal = true;

	/**
	 * String.matches must match the whole value, so the leading and trailing .* turn this into a
	 * case-insensitive substring test.
	 */
	private String regexp = "(?i).*vecozo.*";

	public CertificateIssuerValidator() {
	}

	public ValidationDescription validate(String certificatePath, String password) {

		X509Certificate x509 = null;
		try {
			// certificateUtil must be set before validate is called. Otherwise the resulting
			// exception is caught below and null is returned.
			KeyStore keyStore = certificateUtil.getKeyStore("PKCS12", certificatePath, password);
			x509 = (X509Certificate) certificateUtil.getSingleCertificate(keyStore);

			String issuer = getIssuer(x509, issuerKey);
			if (issuer == null) {
				return null;
			}

			// The result is inverted here: an issuer that does not match passes, and a matching
			// issuer is reported unless allow is true.
			if (!validateIssuer(issuerKey, issuer)) {
				return null;
			} else if (allow) {
				return null;
			} else {
				return createValidationDescription(code, errorMsg, fatal);
			}
		} catch (Exception e) {
			// This also catches the RuntimeException thrown by getIssuer, so an issuer that cannot
			// be read counts as no error.
			LOGGER.warn("KeyStore could not be loaded.", e);
		}
		return null;
	}

	protected boolean validateIssuer(String issuerKey, String issuer) {
		return issuer.matches(regexp);
	}

	/**
	 * Always returns null; errors are reported only through the return value of validate.
	 */
	public ValidationDescription getValidationError() {
		return null;
	}

	private ValidationDescription createValidationDescription(int code, String errorMsg, boolean fatal) {

		// Only the code, the message key and the fatal flag are filled in; all other fields are
		// empty strings.
		return new ValidationDescription(code, "", errorMsg, "", "", fatal, "");
	}

	private boolean isSelfSigned(X509Certificate x509) {
		return x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal());
	}

	private String getIssuer(X509Certificate x509, String attrName) {
		try {
			String issuerValue;
			RDN issuerRdn = null;
			// A certificate counts as self-signed when its issuer and subject principals are
			// equal. It is then given the fixed value "_SELF_SIGNED", which the regexp is matched
			// against.
			if (isSelfSigned(x509)) {
				issuerValue = "_SELF_SIGNED";
			} else {
				X500Name issuer = JcaX500NameUtil.getIssuer(x509);
				RDN[] rdns = issuer.getRDNs(BCStyle.INSTANCE.attrNameToOID(attrName));
				if (rdns != null && rdns.length > 0) {
					// When the attribute occurs more than once, the first occurrence wins.
					issuerRdn = rdns[0];
				}
				if (issuerRdn == null) {
					// Without the requested attribute, the first RDN of the issuer is used. An
					// issuer name with no RDNs makes this index fail, and the catch below turns
					// that into a RuntimeException.
					issuerValue = IETFUtils.valueToString(issuer.getRDNs()[0]);
				} else {
					issuerValue = IETFUtils.valueToString(issuerRdn.getFirst().getValue());
				}
			}
			return issuerValue;
		} catch (Exception e) {
			LOGGER.error("Can not determine issuer from certificate using issuer key " + issuerKey + "." + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}

	public void setIssuerKey(String issuerKey) {
		this.issuerKey = issuerKey;
	}

	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	public void setCertificateUtil(CertificateUtil certificateUtil) {
		this.certificateUtil = certificateUtil;

	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

}
