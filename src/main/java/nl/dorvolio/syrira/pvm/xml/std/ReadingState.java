/*
 * Base of the reading states. Each state consumes events from the reader in handle, then supplies
 * its successor through next, where null ends the run. The element tests compare local names only,
 * so prefixes and namespace URIs are ignored.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.ProcessingResult;

/**
 * One state of reading the input: handle consumes events and copies them to the machine's output; next gives the
 * following state (null ends).
 */
public abstract class ReadingState {

	private static final XMLEventFactory EVENT_FACTORY = XMLEventFactory.newInstance();

	protected ReadingStateMachine machine;
	protected String name;
	/**
	 * Set by subclasses during handle; the default next returns it.
	 */
	protected ReadingState next;

	public abstract void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException;

	public ReadingState next() {
		return next;
	}

	protected boolean isStartOf(XMLEvent event, String element) {
		return event.isStartElement() && element.equals(event.asStartElement().getName().getLocalPart());
	}

	protected boolean isStartOf(XMLEvent event, QName element) {
		return isStartOf(event, element.getLocalPart());
	}

	protected boolean isEndOf(XMLEvent event, String element) {
		return event.isEndElement() && element.equals(event.asEndElement().getName().getLocalPart());
	}

	protected boolean isEndOf(XMLEvent event, QName element) {
		return isEndOf(event, element.getLocalPart());
	}

	protected XMLEventFactory getXMLEventFactory() {
		return EVENT_FACTORY;
	}

	@Override
	public String toString() {
		// Shown in the processor's debug log for each state.
		return name;
	}
}
