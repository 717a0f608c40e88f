/*
 * Drives the pseudonymization of one PVM XML document. process wraps the input in a ShuffledReader
 * when a ShuffleControl is set and wraps the output in a RecordWriter. It then steps through
 * reading states, starting from PVMInputState, until a state gives no successor or the input runs
 * out. The states call handleSingleRecord for each record, which validates it and then either
 * writes its pseudonyms or marks it excluded. The excludeRecord flag is shared with RecordWriter,
 * which buffers each Record and at its end drops it or passes it through the attribute replacers.
 * Validators get beforeFirstRecord before any state runs and afterLastRecord after the last one.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.syrira.pvm.xml.PseudonymGenerator;
import nl.dorvolio.syrira.pvm.xml.route.AbstractAttributeReplacer;
import nl.dorvolio.syrira.pvm.xml.std.shufflecontrol.ShuffleControl;

/**
 * Reads PVM XML with a {@link ReadingState} machine: each record is validated by the validators, gets a
 * {@code <Pseudonyms>} block from the generators (type to generator) and has its Data passed through the attribute
 * replacers; a validator leaves a record out by setting {@link #EXCLUDED_LABEL}. A {@link ShuffleControl} reorders
 * the input records first.
 */
public class DefaultGeneralXMLProcessor implements GeneralXMLProcessor, ReadingStateMachine {

	/** A record whose context has a value for this label is left out of the output. */
	public static final String EXCLUDED_LABEL = "pvm:excluded";

	private static final Logger LOGGER = Logger.getLogger(DefaultGeneralXMLProcessor.class);

	/**
	 * Builds the Pseudonyms and Pseudonym events for every record this processor handles.
	 */
	private final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	/**
	 * The default factory gives each record a fresh DefaultPseudonimizationRecordContext, so
	 * values set for one record do not carry over to the next.
	 */
	private PseudonimizationRecordContextFactory recordContextFactory = new PseudonimizationRecordContextFactory() {
		public PseudonimizationRecordContext createRecordContext() {
			return new DefaultPseudonimizationRecordContext();
		}
	};
	private List<PseudonimizationRecordContextValidator> validators = new ArrayList<PseudonimizationRecordContextValidator>();
	/**
	 * The insertion order of this default map sets the order of the Pseudonym elements; a map
	 * given to setGenerators brings its own iteration order.
	 */
	private Map<String, PseudonymGenerator> generators = new LinkedHashMap<String, PseudonymGenerator>();
	private List<AbstractAttributeReplacer> attributeReplacers = new ArrayList<AbstractAttributeReplacer>();
	private ShuffleControl shuffleControl;
	private ValidationDescriptionFactory validationDescriptionFactory = ValidationDescription::new;
	/**
	 * Created anew by each process call, and the states reach it through getOutput, so getOutput
	 * returns null before the first process call.
	 */
	private RecordWriter output;
	/**
	 * handleSingleRecord sets this when a validator excluded the record, and RecordWriter reads
	 * and clears it when that record's end arrives. This only works because PVMRecordState writes
	 * the Record start before it calls handleSingleRecord, so the record is already being
	 * buffered.
	 */
	private boolean excludeRecord;

	public void process(XMLEventReader input, XMLEventWriter out, ProcessingResult result) throws XMLStreamException {
		// ShuffledReader reads and closes the whole input right here, before any validator or
		// state runs.
		XMLEventReader reader = shuffleControl == null ? input : new ShuffledReader(input, shuffleControl);
		output = new RecordWriter(out);
		for (PseudonimizationRecordContextValidator validator : validators) {
			// The factory has to reach every validator before any of its methods runs, because
			// SingleValueValidator builds its errors with it.
			validator.setValidationDescriptionFactory(validationDescriptionFactory);
			result.addErrorDesc(validator.beforeFirstRecord());
		}
		ReadingState state = createInitialState();
		while (state != null) {
			LOGGER.debug("state " + state);
			state.handle(reader, result);
			// A state is asked for its successor only while events remain, so at end of input the
			// loop stops even if the current state had a successor.
			state = reader.hasNext() ? state.next() : null;
		}
		for (PseudonimizationRecordContextValidator validator : validators) {
			result.addErrorDesc(validator.afterLastRecord());
		}
		// Flushes the caller's writer but does not close it.
		output.flush();
	}

	public ReadingState createInitialState() {
		return new PVMInputState(this);
	}

	public XMLEventWriter getOutput() {
		return output;
	}

	public PseudonimizationRecordContext createRecordContext() {
		return recordContextFactory.createRecordContext();
	}

	public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) throws XMLStreamException {
		// The record is added to the result before validation, so excluded records are included as
		// well.
		result.addRecord();
		for (PseudonimizationRecordContextValidator validator : validators) {
			result.addErrorDesc(validator.validate(pc));
		}
		// Any non-null value under the label excludes the record, even an empty string. No
		// generator is then called, and the flag makes RecordWriter drop the buffered record
		// together with anything already written for it.
		if (pc.getValue(EXCLUDED_LABEL) != null) {
			excludeRecord = true;
			return;
		}
		List<XMLEvent> pseudonyms = new ArrayList<XMLEvent>();
		for (Map.Entry<String, PseudonymGenerator> generator : generators.entrySet()) {
			// A generator that returns null adds no Pseudonym. For example, with generators A and
			// B where B returns null, the output is a Pseudonyms element holding only the
			// Pseudonym of type A.
			String value = generator.getValue().generate(pc);
			if (value != null) {
				pseudonyms.add(eventFactory.createStartElement(new QName("Pseudonym"),
						Collections.singletonList(eventFactory.createAttribute(TYPE_ATTRIBUTE, generator.getKey())).iterator(),
						null));
				pseudonyms.add(eventFactory.createCharacters(value));
				pseudonyms.add(eventFactory.createEndElement(new QName("Pseudonym"), null));
			}
		}
		// When no generator produced a value, no empty Pseudonyms wrapper is written.
		if (!pseudonyms.isEmpty()) {
			// These events go to RecordWriter while the Record is still open, so they are buffered
			// with it.
			output.add(eventFactory.createStartElement(new QName("Pseudonyms"), null, null));
			for (XMLEvent event : pseudonyms) {
				output.add(event);
			}
			output.add(eventFactory.createEndElement(new QName("Pseudonyms"), null));
		}
	}

	/**
	 * Called for each attribute of the input's Header; does nothing by default.
	 */
	public void handleHeaderProperty(String property, String value, ProcessingResult result) {
		LOGGER.debug("header " + property + "=" + value);
	}

	public List<PseudonimizationRecordContextValidator> getValidators() {
		return validators;
	}

	public void setValidators(List<PseudonimizationRecordContextValidator> validators) {
		this.validators = validators;
	}

	public void setGenerators(Map<String, PseudonymGenerator> generators) {
		this.generators = generators;
	}

	public void setAttributeReplacers(List<AbstractAttributeReplacer> attributeReplacers) {
		this.attributeReplacers = attributeReplacers;
	}

	public void setRecordContextFactory(PseudonimizationRecordContextFactory recordContextFactory) {
		this.recordContextFactory = recordContextFactory;
	}

	public void setShuffleControl(ShuffleControl shuffleControl) {
		this.shuffleControl = shuffleControl;
	}

	public void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory) {
		this.validationDescriptionFactory = validationDescriptionFactory;
	}

	/**
	 * Holds back each Record until its end: then it is left out when excluded, or passed through the attribute
	 * replacers and written.
	 */
	private class RecordWriter implements XMLEventWriter {
		private final XMLEventWriter out;
		/**
		 * Null outside a Record; inside one, it holds that Record's events so far.
		 */
		private List<XMLEvent> record;
		/**
		 * Element nesting within the current Record, with the Record start counted as 1.
		 */
		private int depth;

		RecordWriter(XMLEventWriter out) {
			this.out = out;
		}

		public void add(XMLEvent event) throws XMLStreamException {
			// Only a Record start seen outside a buffer opens a new buffer; a Record nested inside
			// a buffered record only changes depth.
			if (record == null && event.isStartElement()
					&& RECORD_TAG.equals(event.asStartElement().getName().getLocalPart())) {
				record = new ArrayList<XMLEvent>();
				depth = 0;
			}
			if (record == null) {
				out.add(event);
				return;
			}
			record.add(event);
			// For example, Record, Data, characters, end Data and end Record give depths 1, 2, 2,
			// 1 and 0, and the record is released at the last one.
			depth += event.isStartElement() ? 1 : event.isEndElement() ? -1 : 0;
			if (depth == 0) {
				// The replacers see the complete record list before any of its events reaches the
				// underlying writer.
				if (!excludeRecord) {
					for (AbstractAttributeReplacer replacer : attributeReplacers) {
						replacer.replaceAttributes(record);
					}
					for (XMLEvent e : record) {
						out.add(e);
					}
				}
				// Reset after every record, so an exclusion never carries into the next record.
				excludeRecord = false;
				record = null;
			}
		}

		public void add(XMLEventReader reader) throws XMLStreamException {
			while (reader.hasNext()) {
				// Each event goes through add(XMLEvent), so record buffering and exclusion apply
				// here too.
				add(reader.nextEvent());
			}
		}

		public void flush() throws XMLStreamException {
			out.flush();
		}

		public void close() throws XMLStreamException {
			out.close();
		}

		public String getPrefix(String uri) throws XMLStreamException {
			return out.getPrefix(uri);
		}

		public void setPrefix(String prefix, String uri) throws XMLStreamException {
			out.setPrefix(prefix, uri);
		}

		public void setDefaultNamespace(String uri) throws XMLStreamException {
			out.setDefaultNamespace(uri);
		}

		public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
			out.setNamespaceContext(context);
		}

		public NamespaceContext getNamespaceContext() {
			return out.getNamespaceContext();
		}
	}
}
