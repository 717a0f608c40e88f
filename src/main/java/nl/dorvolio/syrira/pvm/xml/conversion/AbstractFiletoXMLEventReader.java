package nl.dorvolio.syrira.pvm.xml.conversion;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of readers that turn a file into XML events: events are taken from {@link #buffer}, which
 * {@link #fillBuffer()} refills whenever it is empty; the stream ends when a refill adds nothing.
 */
public abstract class AbstractFiletoXMLEventReader implements XMLEventReader {

	protected Queue<XMLEvent> buffer = new LinkedList<XMLEvent>();
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();

	/**
	 * Adds the next events to {@link #buffer}; adds none at the end of the stream.
	 */
	protected abstract void fillBuffer() throws XMLStreamException;

	private boolean available() throws XMLStreamException {
		if (buffer.isEmpty()) {
			fillBuffer();
		}
		return !buffer.isEmpty();
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		if (!available()) {
			throw new NoSuchElementException("End of the XML stream");
		}
		return buffer.poll();
	}

	@Override
	public boolean hasNext() {
		try {
			return available();
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public Object next() {
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		return available() ? buffer.peek() : null;
	}

	@Override
	public String getElementText() throws XMLStreamException {
		StringBuilder text = new StringBuilder();
		for (XMLEvent e = nextEvent(); !e.isEndElement(); e = nextEvent()) {
			if (e.isStartElement()) {
				throw new XMLStreamException("Element text expected, found " + e);
			}
			if (e.isCharacters()) {
				text.append(e.asCharacters().getData());
			}
		}
		return text.toString();
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		while (true) {
			XMLEvent e = nextEvent();
			if (e.isStartElement() || e.isEndElement()) {
				return e;
			}
			if (e.isCharacters() && !StringUtils.isBlank(e.asCharacters().getData())) {
				throw new XMLStreamException("Tag expected, found text " + e);
			}
		}
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return null;
	}

	@Override
	public void close() throws XMLStreamException {
	}

	/**
	 * @return a mutable list with the file's name as attribute {@code name}
	 */
	protected List<Attribute> fileAsAttributes(File file) {
		List<Attribute> atts = new ArrayList<Attribute>();
		atts.add(eventFactory.createAttribute("name", file.getName()));
		return atts;
	}
}
