package nl.syrira.pvm.xml.route;

import java.io.File;

import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;

/**
 * Selects the same configured input factory for every file of an {@link AllFilesInZipInputFactory}.
 */
public class SameInputFactorySelection implements AllFilesInZipInputFactory.InputFactorySelectionStrategy {

	private ZorgTTPXMLInputFactory inputFactory;

	@Override
	public ZorgTTPXMLInputFactory selectInputFactory(File inputFile) {
		return inputFactory;
	}

	public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
		this.inputFactory = inputFactory;
	}
}
