package nl.dorvolio.syrira.pvm.xml.std;

import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;

/**
 * The state between records: copies the Header (passing its attributes on as header properties) and what else stands
 * between the records; a Record start switches to the record state, the end of the enclosing element to whenComplete.
 */
public class InBetweenState extends ReadingState {

	private ReadingState whenComplete;

	public InBetweenState(ReadingStateMachine m) {
		machine = m;
		name = "InBetween";
	}

	void setWhenComplete(ReadingState whenComplete) {
		this.whenComplete = whenComplete;
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		// Depth counts elements opened since this state began; zero means the level where Record
		// elements are expected.
		int depth = 0;
		// Defaults to whenComplete, so running out of events also ends in that state.
		next = whenComplete;
		while (reader.hasNext()) {
			// Peek, not nextEvent: the Record start must stay in the reader for the record state
			// to consume.
			XMLEvent event = reader.peek();
			if (depth == 0 && isStartOf(event, GeneralXMLProcessor.RECORD_TAG)) {
				next = createRecordState();
				return;
			}
			event = reader.nextEvent();
			machine.getOutput().add(event);
			if (event.isStartElement()) {
				depth++;
				if (isStartOf(event, GeneralXMLProcessor.HEADER_TAG)) {
					Iterator<Attribute> attributes = event.asStartElement().getAttributes();
					while (attributes.hasNext()) {
						Attribute a = attributes.next();
						machine.handleHeaderProperty(a.getName().getLocalPart(), a.getValue(), result);
					}
				}
			} else if (event.isEndElement() && depth-- == 0) {
				return;
			}
		}
	}

	/**
	 * The record state returns here when it is done, so records and the content between them can
	 * alternate.
	 */
	protected ReadingState createRecordState() {
		PVMRecordState recordState = new PVMRecordState(machine);
		recordState.setWhenComplete(this);
		return recordState;
	}
}
