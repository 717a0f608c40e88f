/*
 * Builds fixed-position text readers that turn DIS lines into XML events, configured through bean
 * setters. Each call to createXMLEventReader makes a new anonymous
 * FieldMaskingFixedPositionXMLEventReader, applies the factory settings to it, passes it through
 * the beforeInitialize hook and then initializes it. When a single line format with a key is set,
 * every line gets that key and a matching type attribute, unless the per-reader LineLengthSafety
 * rejects the line; then its key is null and a one-time warning is logged. The nested DISGAEmitter
 * can be plugged in as emitter to wrap a line's fields in an outer element holding one segment
 * element per field.
 */
package nl.syrira.pvm.xml.route;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.syrira.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.syrira.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.syrira.pvm.xml.conversion.ParsedPayloadField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory that produces an XMLEventReader that transforms DIS files (fixed-position, possibly headed, possibly
 * multi key text-records-per-line files) into XML events.
 * <p>
 * Configuration is done using bean properties; readers are created by
 * {@link #createXMLEventReader(File, ProgressTracker)}.
 */
public class DISTextFileInputFactory implements ZorgTTPXMLInputFactory, LineLengthSafetyFactory {

	private static Log LOGGER = LogFactory.getLog(DISTextFileInputFactory.class);

	/**
	 * Static, so it counts rejected lines across all factories and readers in the JVM; only the
	 * first increment leads to the warning.
	 */
	private static AtomicLong offendingLines = new AtomicLong(0);

	/**
	 * Character set used to read the input files.
	 */
	private String inputCharSet = "ISO-8859-1";
	/**
	 * Header to make known to the produced {@link XMLEventReader}s.
	 */
	private String header = null;
	/**
	 * Format applied to every line, if set.
	 */
	private LineFormatSpecifier singleLineFormat;
	/**
	 * The encoding that was set for the XML.
	 */
	private String xmlEncoding = null;
	/**
	 * Passed to each reader as its emit mode, except the value "factory", which makes the reader
	 * use emitter instead; setEmitter switches to that value.
	 */
	private String emitMode = "default";
	private FieldMaskingFixedPositionXMLEventReader.PayloadEmitterPlug emitter;
	/**
	 * Forwarded to setIncludeKeyAsLineAttribute on every new reader.
	 */
	private boolean includeKeyAsAttribute = true;

	/**
	 * @see LineLengthSafety
	 */
	private LineLengthSafetyFactory lineLengthSafetyFactory = this;

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker progressTracker) throws Exception {
		// The progress tracker is not used; each call opens a new reader on the file.
		return createFixedPositionReader(input);
	}

	@Override
	public LineLengthSafety newInstance() {
		// Default source of safety objects, because lineLengthSafetyFactory starts out as this
		// factory: each reader gets its own MinMaxLineLengthSafety.
		return new MinMaxLineLengthSafety();
	}

	private FieldMaskingFixedPositionXMLEventReader createFixedPositionReader(File input)
			throws FileNotFoundException, UnsupportedEncodingException {
		// The anonymous subclass adds the single-line key handling and the line-length check on
		// top of the base reader.
		FieldMaskingFixedPositionXMLEventReader reader = new FieldMaskingFixedPositionXMLEventReader(input, inputCharSet) {

			// Set only through the setSingleFormat override below, from a format that has a key;
			// while it stays null the base key logic applies.
			private String singleLineKey = null;
			private LineLengthSafety lineLengthSafety;
			{
				// Read when the reader is built, so changing the factory afterwards does not
				// affect existing readers; a null factory disables the check.
				this.lineLengthSafety = lineLengthSafetyFactory == null ? null : lineLengthSafetyFactory.newInstance();
			}

			@Override
			public Iterator<Attribute> createKeyAttribute(String keyValue, int lineNr) {
				List<Attribute> atts = new ArrayList<>();
				// Position of a type attribute from the base reader, or -1 when there is none.
				int indexForType = -1;
				Iterator<Attribute> iter = super.createKeyAttribute(keyValue, lineNr);
				while (iter != null && iter.hasNext()) {
					Attribute last = iter.next();
					if ("type".equals(last.getName().getLocalPart())) {
						indexForType = atts.size();
					}
					atts.add(last);
				}
				// Adds type=singleLineKey only when the base attributes lack one, so a type from
				// the base reader is kept and not duplicated.
				if (singleLineKey != null && indexForType < 0) {
					atts.add(this.eventFactory.createAttribute("type", singleLineKey));
				}
				return atts.iterator();
			}

			@Override
			protected String keyForLine(String data) {
				String key = null;
				if (singleLineKey != null) {
					key = singleLineKey;
					// A line the safety deems unsafe for the single format is reported and gets a
					// null key instead of the fixed one.
					if (lineLengthSafety != null && !lineLengthSafety.isSafeToParse(singleLineFormat, data)) {
						reportLineLengthIntervention(lineLengthSafety, singleLineFormat, this, data);
						key = null;
					}
				} else {
					// Without a single keyed format the base reader derives the key from the line
					// itself.
					key = super.keyForLine(data);
				}
				return key;
			}

			@Override
			public void setSingleFormat(LineFormatSpecifier format) {
				// A format without a key leaves any earlier singleLineKey in place.
				if (format.getKey() != null) {
					this.singleLineKey = format.getKey();
				}
				super.setSingleFormat(format);
			};

		};
		// Only one of the two is set: the custom emitter in factory mode, otherwise the named
		// mode.
		if("factory".equals(emitMode)) {
			reader.setEmitter(emitter);
		} else {
			reader.setEmitMode(emitMode);
		}
		// Optional settings are passed only when set, so the reader keeps its own defaults for the
		// rest.
		if (header != null)
			reader.setHeader(header);
		// Goes through the setSingleFormat override, which captures the key used by keyForLine.
		if (singleLineFormat != null)
			reader.setSingleFormat(singleLineFormat);
		if (xmlEncoding != null)
			reader.setEncoding(xmlEncoding);
		reader.setIncludeKeyAsLineAttribute(includeKeyAsAttribute);
		// Subclasses may return a different reader here; initialize is called on whatever is
		// returned, after all settings above.
		reader = beforeInitialize(reader);
		reader.initialize();
		return reader;
	}

	protected void reportLineLengthIntervention(LineLengthSafety safety, LineFormatSpecifier format,
			FieldMaskingFixedPositionXMLEventReader reader, String data) {
		// getAndIncrement returns the old count, so only the first rejected line in the JVM logs;
		// later ones are just counted.
		if (offendingLines.getAndIncrement() == 0) {
			LOGGER.warn("Ignoring line(s) because of format issues");
		}
	}

	/**
	 * Returns the reader unchanged by default.
	 */
	protected FieldMaskingFixedPositionXMLEventReader beforeInitialize(FieldMaskingFixedPositionXMLEventReader reader) {
		return reader;
	}

	/**
	 * Wraps a line's fields in one outer element (default disData) with a type attribute (default
	 * file) and writes each field as a segment element (default f) carrying a label attribute d
	 * and a value attribute v.
	 */
	public static class DISGAEmitter implements FieldMaskingFixedPositionXMLEventReader.PayloadEmitterPlug {
		XMLEventFactory eventFactory = XMLEventFactory.newFactory();
		String outerElementName = "disData";
		String segmentElementName = "f";
		String attributeLabelName = "d";
		String attributeValueName = "v";
		String attributeTypeName = "file";
		/**
		 * Used when no field carries a type; when both are null the outer element has no type
		 * attribute.
		 */
		String defaultType = null;
		/**
		 * Formatted with the tag and the field index; the default uses only the tag, while "%s_%d"
		 * turns tag name at index 3 into name_3.
		 */
		String labelFormat = "%s";
		int indexBase = 1;

		public List<XMLEvent> emit(List<? extends ParsedPayloadField> result) {
			List<XMLEvent> events = new ArrayList<>();
			String type = null;
			// The index grows for every field that is not the type carrier, including ignored
			// fields that produce no events, so numbering follows field positions.
			int index = this.indexBase;
			for (ParsedPayloadField field : result) {
				boolean sniffed = false;
				// Only the first field carrying a type is consumed; once a type is known, later
				// prefixed fields are emitted as data. Fields a, emit_hack:X, b give type X with
				// segment a at index 1 and b at index 2.
				if (type == null) {
					type = sniffType(field);
					sniffed = type != null;
				}
				if (!sniffed) {
					events.addAll(xmlBodyUnderDataAsSegments(field, index, eventFactory));
					index++;
				}
			}
			// A type found in the fields wins over defaultType.
			return addOuterElement(events, eventFactory, StringUtils.defaultString(type, this.defaultType),
					outerElementName, attributeTypeName);
		}

		// A field tagged with the "emit_hack:" prefix carries the record type instead of data.
		private String sniffType(ParsedPayloadField field) {
			String type = null;
			if (field.getTag().startsWith("emit_hack:")) {
				type = StringUtils.replace(field.getTag(), "emit_hack:", "");
			}
			return type;
		}

		protected List<XMLEvent> addOuterElement(List<XMLEvent> events, XMLEventFactory factory, String type,
				String elementName, String attributeName) {
			List<Attribute> attr = new ArrayList<Attribute>(2);
			// The type attribute is only added when a type is known.
			if (type != null) {
				attr.add(factory.createAttribute(new QName(attributeName), type));
			}
			// With a null element name the events are returned unwrapped and the type is dropped.
			if (elementName != null) {
				// Both inserts go to position 0, so the list starts with the start element
				// followed by a newline, and the end element closes it.
				events.add(0, factory.createCharacters("\n"));
				events.add(0, factory.createStartElement(new QName(elementName), attr.iterator(), null));
				events.add(factory.createEndElement(new QName(elementName), null));
			}
			return events;
		}

		/**
		 * Create a "segment" element for a single parsed field.
		 */
		protected List<XMLEvent> xmlBodyUnderDataAsSegments(ParsedPayloadField parsedField, int index,
				XMLEventFactory factory) {
			// An ignored field gives no events but still uses up an index in emit.
			if (parsedField.isIgnore()) {
				return Collections.emptyList();
			}
			List<XMLEvent> result = new ArrayList<XMLEvent>(3);
			List<Attribute> attr = new ArrayList<Attribute>(2);
			String tag = parsedField.getTag();
			String maskedValue = parsedField.getMaskedValue();
			// With a null label name the field tag itself becomes the attribute name holding the
			// masked value, as in f with name="value".
			if (this.attributeLabelName == null) {
				attr.add(factory.createAttribute(new QName(tag), maskedValue));
			} else {
				// A null or blank label leaves out the label attribute.
				String label = this.labelFormat == null ? null : String.format(labelFormat, tag, index);
				if (!StringUtils.isBlank(label)) {
					attr.add(factory.createAttribute(new QName(this.attributeLabelName), label));
				}
				if (this.attributeValueName != null) {
					attr.add(factory.createAttribute(new QName(this.attributeValueName), maskedValue));
				}
			}
			// Extra attributes from the field definition are appended after the label and value
			// attributes.
			if (parsedField.getFieldDefinition().getAttributes() != null) {
				for (Map.Entry<String, String> entry : parsedField.getFieldDefinition().getAttributes().entrySet()) {
					attr.add(factory.createAttribute(new QName(entry.getKey()), entry.getValue()));
				}
			}
			result.add(factory.createStartElement(new QName(this.segmentElementName), attr.iterator(), null));
			// Without a value attribute the value goes into the element text.
			if (this.attributeLabelName != null && this.attributeValueName == null) {
				result.add(factory.createCharacters(maskedValue));
			}
			result.add(factory.createEndElement(new QName(this.segmentElementName), null));
			// Each segment ends with a newline, keeping one segment per output line.
			result.add(factory.createCharacters("\n"));
			return result;
		}

		public void setAttributeLabelName(String attributeLabelName) {
			this.attributeLabelName = attributeLabelName;
		}

		public void setAttributeValueName(String attributeValueName) {
			this.attributeValueName = attributeValueName;
		}

		public void setOuterElementName(String elementName) {
			this.outerElementName = elementName;
		}

		public void setSegmentElementName(String segmentElementName) {
			this.segmentElementName = segmentElementName;
		}

		public void setAttributeTypeName(String attributeTypeName) {
			this.attributeTypeName = attributeTypeName;
		}

		public void setDefaultType(String defaultType) {
			this.defaultType = defaultType;
		}

		public void setLabelFormat(String labelFormat) {
			this.labelFormat = labelFormat;
		}

		/**
		 * Index of the first emitted field, 1 by default.
		 */
		public void setIndexBase(int indexBase) {
			this.indexBase = indexBase;
		}
	}

	/**
	 * This bean property can be set to an instance of {@link FieldMaskingFixedPositionXMLEventReader.PayloadEmitterPlug},
	 * which is useful when you need a custom XML-structure for the emitted tokens.
	 * It will automatically switch emit-mode to factory.
	 * @param emitter The emitter to set.
	 */
	public void setEmitter(FieldMaskingFixedPositionXMLEventReader.PayloadEmitterPlug emitter) {
		this.emitter = emitter;
		// Only a non-null emitter switches the mode; clearing it leaves emitMode as it was, and a
		// later setEmitMode call can switch away from factory.
		if(emitter != null) {
			this.setEmitMode("factory");
		}
	}
	
	public void setInputCharSet(String inputCharSet) {
		this.inputCharSet = inputCharSet;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * When set, every line is parsed with this format, and its key, if any, becomes the key and
	 * type of each line.
	 */
	public void setSingleLineFormat(LineFormatSpecifier singleLineFormat) {
		this.singleLineFormat = singleLineFormat;
	}

	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public void setEmitMode(String emitMode) {
		this.emitMode = emitMode;
	}

	/**
	 * A bean-property that is ignored.
	 */
	public void setFileType(String fileType) {
	}

	public void setIncludeKeyAsAttribute(boolean includeKeyAsAttribute) {
		this.includeKeyAsAttribute = includeKeyAsAttribute;
	}

	/**
	 * Use this method to modify the behavior of the {@link LineLengthSafety} instance used by
	 * the {@link XMLEventReader}s created by the factory. Use <code>null</code> to disable safety in this regard.
	 */
	public void setLineLengthSafetyFactory(LineLengthSafetyFactory factory) {
		// Only readers created after this call use the new factory.
		this.lineLengthSafetyFactory = factory;
	}

}
