package nl.dorvolio.syrira.pvm.service.validator;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * Checks a PKCS12 certificate file and its password; {@link #validate(String, String)} returns null when the
 * certificate is acceptable, otherwise the problem.
 */
public interface CertificateValidator {
	ValidationDescription validate(String certificatePath, String password);

	/** @return the last error found, or null */
	ValidationDescription getValidationError();
}
