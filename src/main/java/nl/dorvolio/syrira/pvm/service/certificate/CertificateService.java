package nl.dorvolio.syrira.pvm.service.certificate;

import java.util.List;

/**
 * The service behind the "new certificate" settings tab: exposes the live input models of its form.
 */
public interface CertificateService {
	List<Model> getModels();
}
