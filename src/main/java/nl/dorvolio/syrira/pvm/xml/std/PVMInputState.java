/*
 * Copies events to the output up to and including the PVM start element, then hands over to an
 * in-between state that returns to this state when it is done.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;

/**
 * Initial state: copies the events up to and including the PVM start, then reads the records in between.
 */
public class PVMInputState extends ReadingState {

	public PVMInputState(ReadingStateMachine m) {
		machine = m;
		name = "PVMInput";
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		// Cleared first because this state runs again after the records. On that second run it
		// copies the remaining events, and the machine ends at end of input unless another PVM
		// start follows.
		next = null;
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			machine.getOutput().add(event);
			if (isStartOf(event, GeneralXMLProcessor.PVM_TAG)) {
				next = createInBetweenState();
				return;
			}
		}
	}

	protected ReadingState createInBetweenState() {
		InBetweenState inBetweenState = new InBetweenState(machine);
		// The in-between state gets this state as the one to go back to once it is complete.
		inBetweenState.setWhenComplete(this);
		return inBetweenState;
	}
}
