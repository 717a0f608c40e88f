package nl.dorvolio.syrira.pvm.xml.conversion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a fixed-position text file as a PVM stream: {@code <SyriRa><PVM><Header/>}, per line a
 * {@code <Record type sourceRef><Data>} with one element per field (named by its tag, holding its masked value;
 * ignored and {@code emit_hack:} fields left out), then {@code </PVM></SyriRa>} (no end-document event). A line
 * shorter than the format gives its missing characters as spaces. In "factory" emit mode the
 * {@link PayloadEmitterPlug} makes the content of {@code <Data>} from all parsed fields of the line.
 * Set the properties, then call {@link #initialize()}.
 */
public class FieldMaskingFixedPositionXMLEventReader extends AbstractFiletoXMLEventReader {

	/**
	 * Turns a raw field value into the value that is emitted.
	 */
	public interface Mask {
		String apply(String value);
	}

	/**
	 * Makes the XML of one line from its parsed fields ("factory" emit mode).
	 */
	public interface PayloadEmitterPlug {
		List<XMLEvent> emit(List<? extends ParsedPayloadField> fields);
	}

	private static final String EMIT_HACK = "emit_hack:";

	private final File input;
	private final String charsetName;
	private LineFormatSpecifier format;
	private PayloadEmitterPlug emitter;
	private String emitMode = "default";
	private String header;
	private String encoding;
	private boolean includeKeyAsLineAttribute = true;

	private BufferedReader in;
	private boolean started;
	private boolean finished;
	private int lineNr;

	public FieldMaskingFixedPositionXMLEventReader(File input, String charsetName) {
		this.input = input;
		this.charsetName = charsetName;
	}

	/**
	 * Opens the input; call after setting the properties.
	 */
	public void initialize() throws FileNotFoundException, UnsupportedEncodingException {
		// Checked before the file is opened, so a misconfigured reader never holds an open file.
		if (format == null) {
			throw new IllegalStateException("No line format set for " + input);
		}
		if ("factory".equals(emitMode) && emitter == null) {
			throw new IllegalStateException("Emit mode factory needs an emitter");
		}
		in = new BufferedReader(new InputStreamReader(new FileInputStream(input), charsetName));
	}

	@Override
	protected void fillBuffer() throws XMLStreamException {
		if (finished) {
			return;
		}
		if (in == null) {
			throw new XMLStreamException("Reader of " + input + " not initialized");
		}
		if (!started) {
			started = true;
			buffer.add(encoding == null ? eventFactory.createStartDocument() : eventFactory.createStartDocument(encoding));
			buffer.add(eventFactory.createStartElement(new QName("SyriRa"), null, null));
			buffer.add(eventFactory.createStartElement(new QName("PVM"), null, null));
			buffer.add(eventFactory.createStartElement(new QName("Header"), header == null ? null
					: Collections.singletonList(eventFactory.createAttribute("content", header)).iterator(), null));
			buffer.add(eventFactory.createEndElement(new QName("Header"), null));
			// Returns here so the first record comes on the next call.
			return;
		}
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Counted for every physical line, skipped ones included, so sourceRef stays the
				// line number in the file.
				lineNr++;
				// Empty lines, and lines whose key is null, are skipped without a Record.
				String key = line.isEmpty() ? null : keyForLine(line);
				if (key != null) {
					addRecord(line, key);
					return;
				}
			}
		} catch (IOException e) {
			// lineNr + 1 is the line that could not be read.
			throw new XMLStreamException("Cannot read line " + (lineNr + 1) + " of " + input, e);
		}
		finished = true;
		// Closed before the closing events are buffered; finished stops any further reads.
		close();
		buffer.add(eventFactory.createCharacters("\n"));
		buffer.add(eventFactory.createEndElement(new QName("PVM"), null));
		buffer.add(eventFactory.createEndElement(new QName("SyriRa"), null));
	}

	private void addRecord(String line, String key) {
		List<ParsedPayloadField> fields = new ArrayList<ParsedPayloadField>();
		int pos = 0;
		// Fields are cut one after another. With lengths 3 and 5, the line "AB" gives "AB " and
		// five spaces. Characters beyond the total length are not read.
		for (FixedLengthField field : format.getFields()) {
			fields.add(new ParsedPayloadField(field,
					StringUtils.rightPad(StringUtils.substring(line, pos, pos + field.getLength()), field.getLength())));
			pos += field.getLength();
		}
		buffer.add(eventFactory.createCharacters("\n"));
		buffer.add(eventFactory.createStartElement(new QName("Record"), createKeyAttribute(key, lineNr), null));
		buffer.add(eventFactory.createStartElement(new QName("Data"), null, null));
		if ("factory".equals(emitMode)) {
			// The emitter receives every field, including ignored and emit_hack: fields.
			buffer.addAll(emitter.emit(fields));
		} else {
			for (ParsedPayloadField field : fields) {
				if (!field.isIgnore() && !field.getTag().startsWith(EMIT_HACK)) {
					QName name = new QName(field.getTag());
					buffer.add(eventFactory.createStartElement(name, fieldAttributes(field), null));
					buffer.add(eventFactory.createCharacters(field.getMaskedValue()));
					buffer.add(eventFactory.createEndElement(name, null));
				}
			}
		}
		buffer.add(eventFactory.createEndElement(new QName("Data"), null));
		buffer.add(eventFactory.createEndElement(new QName("Record"), null));
	}

	private Iterator<Attribute> fieldAttributes(ParsedPayloadField field) {
		List<Attribute> atts = new ArrayList<Attribute>();
		Map<String, String> defined = field.getFieldDefinition().getAttributes();
		if (defined != null) {
			for (Map.Entry<String, String> entry : defined.entrySet()) {
				atts.add(eventFactory.createAttribute(entry.getKey(), entry.getValue()));
			}
		}
		return atts.iterator();
	}

	/**
	 * @return the attributes of a line's Record: {@code type} (the key, when included and not empty) and
	 *         {@code sourceRef} (the 1-based line number)
	 */
	public Iterator<Attribute> createKeyAttribute(String keyValue, int lineNr) {
		List<Attribute> atts = new ArrayList<Attribute>(2);
		if (includeKeyAsLineAttribute && StringUtils.isNotEmpty(keyValue)) {
			atts.add(eventFactory.createAttribute("type", keyValue));
		}
		atts.add(eventFactory.createAttribute("sourceRef", String.valueOf(lineNr)));
		return atts.iterator();
	}

	/**
	 * @return the record key of the line (the format's key, "" when it has none), or null to skip the line
	 */
	protected String keyForLine(String data) {
		// The default gives every line the format's key. Subclasses can override this to skip
		// lines or give them other keys. An empty key leaves out the type attribute.
		return format == null ? null : StringUtils.defaultString(format.getKey());
	}

	@Override
	public void close() throws XMLStreamException {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				throw new XMLStreamException("While closing " + input, e);
			} finally {
				in = null;
				// Runs even when closing fails, so the reader is never read again and a second
				// close does nothing.
				finished = true;
			}
		}
	}

	/**
	 * The format applied to every line.
	 */
	public void setSingleFormat(LineFormatSpecifier format) {
		this.format = format;
	}

	/**
	 * A non-null emitter switches the emit mode to "factory".
	 */
	public void setEmitter(PayloadEmitterPlug emitter) {
		this.emitter = emitter;
		// A null emitter leaves the emit mode unchanged. A later setEmitMode can still change the
		// mode.
		if (emitter != null) {
			this.emitMode = "factory";
		}
	}

	public void setEmitMode(String emitMode) {
		this.emitMode = emitMode;
	}

	/**
	 * @param header the value of the {@code content} attribute of the Header
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * @param encoding the encoding named in the start of the document
	 */
	public void setEncoding(String encoding) {
		// Only the name in the document start changes. The file is still decoded with the charset
		// given to the constructor.
		this.encoding = encoding;
	}

	public void setIncludeKeyAsLineAttribute(boolean includeKeyAsLineAttribute) {
		this.includeKeyAsLineAttribute = includeKeyAsLineAttribute;
	}
}
