/*
 * Opens a PVM XML file as a StAX event stream with DTD and external-entity support turned off; the
 * returned delegate also closes the file stream when the reader is closed.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.EventReaderDelegate;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;

/**
 * Reads a PVM XML file as it is, in the encoding the file declares.
 */
public class FileZorgTTPXMLInputFactory implements ZorgTTPXMLInputFactory {

	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		final FileInputStream in = new FileInputStream(input);
		XMLEventReader reader;
		try {
			// A byte stream lets the parser take the encoding from the file's own declaration, and
			// the URI gives it a system id for locations.
			reader = factory.createXMLEventReader(input.toURI().toString(), in);
		} catch (XMLStreamException | RuntimeException e) {
			// No reader exists to close the stream yet, so it is closed here before the failure is
			// rethrown.
			in.close();
			throw e;
		}
		return new EventReaderDelegate(reader) {
			@Override
			public void close() throws XMLStreamException {
				// Closing a StAX reader does not close its underlying input, so the file stream is
				// closed after it.
				super.close();
				try {
					in.close();
				} catch (java.io.IOException e) {
					throw new XMLStreamException(e);
				}
			}
		};
	}
}
