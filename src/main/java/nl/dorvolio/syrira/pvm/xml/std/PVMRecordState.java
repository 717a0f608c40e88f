/*
 * Processes one Record element. It writes the Record start, fills a new record context from the
 * record's sourceValue elements instead of copying them, and lets the machine handle the record
 * just before Data. It then copies everything up to and including the Record end. Afterwards
 * control passes to the state given to setWhenComplete.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;

/**
 * Reads one Record: its sourceValues fill a record context (and are not copied), the machine handles the record
 * (writing its pseudonyms), then the rest of the record (its Data) is copied.
 */
public class PVMRecordState extends ReadingState {

	private ReadingState whenComplete;

	public PVMRecordState(ReadingStateMachine m) {
		machine = m;
		name = "PVMRecord";
	}

	public void setWhenComplete(ReadingState whenComplete) {
		this.whenComplete = whenComplete;
	}

	@Override
	public ReadingState next() {
		return whenComplete;
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		// nextTag skips whitespace and comments; the reader has to be positioned just before a
		// Record start.
		StartElement record = reader.nextTag().asStartElement();
		// Written before handleSingleRecord so the output is already buffering this record when
		// pseudonyms are added or the record is excluded.
		machine.getOutput().add(record);
		PseudonimizationRecordContext pc = machine.createRecordContext();
		Attribute sourceRef = record.getAttributeByName(GeneralXMLProcessor.SOURCE_REF_ATTRIBUTE);
		if (sourceRef != null) {
			pc.setSourceRef(sourceRef.getValue());
		}
		Attribute type = record.getAttributeByName(GeneralXMLProcessor.TYPE_ATTRIBUTE);
		if (type != null) {
			pc.setType(type.getValue());
		}
		XMLEvent event = reader.peek();
		while (!isStartOf(event, GeneralXMLProcessor.DATA_TAG) && !isEndOf(event, GeneralXMLProcessor.RECORD_TAG)) {
			event = reader.nextEvent();
			if (isStartOf(event, GeneralXMLProcessor.SOURCE_VALUE_TAG)) {
				Attribute label = event.asStartElement().getAttributeByName(GeneralXMLProcessor.LABEL_ATTRIBUTE);
				// getElementText consumes the sourceValue's text and its end tag, so no part of
				// the element reaches the output. It throws when the sourceValue has child
				// elements, and a sourceValue without a label is read and then dropped.
				String value = reader.getElementText();
				if (label != null) {
					pc.setValue(label.getValue(), value);
				}
			} else if (!event.isCharacters() || !event.asCharacters().isWhiteSpace()) {
				machine.getOutput().add(event);
			}
			event = reader.peek();
		}
		// The pseudonyms therefore land after the record's other children and before Data.
		machine.handleSingleRecord(pc, result);
		// For example, Data start, text, Data end and Record end give depths 1, 1, 0 and -1, and
		// the loop stops right after copying the Record end. Without Data, the first event is the
		// Record end and the loop stops at once.
		int depth = 0;
		do {
			event = reader.nextEvent();
			machine.getOutput().add(event);
			if (event.isStartElement()) {
				depth++;
			} else if (event.isEndElement()) {
				depth--;
			}
		} while (depth >= 0);
	}
}
