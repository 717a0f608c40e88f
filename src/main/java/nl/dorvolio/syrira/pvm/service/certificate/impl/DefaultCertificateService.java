/*
 * Holds the input models set by configuration and returns that same list, so callers share it and
 * can change it; it starts empty.
 */
package nl.dorvolio.syrira.pvm.service.certificate.impl;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.dorvolio.syrira.pvm.service.certificate.Model;

/**
 * Certificate service holding the input models a route configures.
 */
public class DefaultCertificateService implements CertificateService {
	private List<Model> models = new ArrayList<Model>();

	@Override
	public List<Model> getModels() {
		return models;
	}

	public void setModels(List<Model> models) {
		this.models = models;
	}
}
