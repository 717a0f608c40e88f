package nl.dorvolio.syrira.gpvm.dis;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * Writes the processed PVM records in the DIS fixed-position patient format: one line per Record, made of its
 * pseudonyms followed by the values of its Data fields (the {@code v} attribute of a field, or its text), each value
 * at its own fixed width as it was read.
 */
public class DISFixedPositionPatientWriter implements XMLEventWriter {

	private static final QName VALUE = new QName("v");

	private final Writer out;
	private StringBuilder line;
	/** The text of the element last started, until it ends or another starts: whitespace between elements stays out. */
	private StringBuilder text;

	public DISFixedPositionPatientWriter(OutputStream out, String charset) throws IOException {
		this.out = new OutputStreamWriter(out, charset);
	}

	public void add(XMLEvent event) throws XMLStreamException {
		if (event.isStartElement()) {
			String name = event.asStartElement().getName().getLocalPart();
			Attribute value = event.asStartElement().getAttributeByName(VALUE);
			if ("Record".equals(name)) {
				line = new StringBuilder();
			} else if (line != null && value != null) {
				line.append(value.getValue());
			}
			text = new StringBuilder();
		} else if (text != null && event.isCharacters()) {
			text.append(event.asCharacters().getData());
		} else if (line != null && event.isEndElement() && text != null) {
			line.append(text);
			text = null;
		}
		if (line != null && event.isEndElement()
				&& "Record".equals(event.asEndElement().getName().getLocalPart())) {
			try {
				out.write(line.append('\n').toString());
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
			line = null;
		}
	}

	public void add(XMLEventReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			add(reader.nextEvent());
		}
	}

	public void flush() throws XMLStreamException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	public void close() throws XMLStreamException {
		flush();
	}

	public String getPrefix(String uri) {
		return null;
	}

	public void setPrefix(String prefix, String uri) {
	}

	public void setDefaultNamespace(String uri) {
	}

	public void setNamespaceContext(NamespaceContext context) {
	}

	public NamespaceContext getNamespaceContext() {
		return null;
	}
}
