/*
 * Loads the whole input into memory and splits it into three parts: the events before the first
 * Record, one block per top-level Record, and the remaining events. It then queues them in that
 * order, with the blocks in the order the ShuffleControl returns.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.syrira.pvm.xml.conversion.AbstractFiletoXMLEventReader;
import nl.dorvolio.syrira.pvm.xml.std.shufflecontrol.ShuffleControl;

/**
 * Reads the whole input, hands its Records as blocks to a {@link ShuffleControl} and serves the events again with
 * the records in the order it returns.
 */
class ShuffledReader extends AbstractFiletoXMLEventReader {

	ShuffledReader(XMLEventReader input, ShuffleControl shuffleControl) throws XMLStreamException {
		List<XMLEvent> before = new ArrayList<XMLEvent>();
		List<XMLEvent> after = new ArrayList<XMLEvent>();
		List<List<XMLEvent>> blocks = new ArrayList<List<XMLEvent>>();
		List<XMLEvent> block = null;
		int depth = 0;
		while (input.hasNext()) {
			XMLEvent event = input.nextEvent();
			if (block == null && event.isStartElement()
					&& GeneralXMLProcessor.RECORD_TAG.equals(event.asStartElement().getName().getLocalPart())) {
				block = new ArrayList<XMLEvent>();
				blocks.add(block);
			}
			if (block != null) {
				block.add(event);
				// For example, Record, Data, end Data and end Record give depths 1, 2, 1 and 0. At
				// 0 the block closes, and the next Record start opens a new block.
				depth += event.isStartElement() ? 1 : event.isEndElement() ? -1 : 0;
				block = depth == 0 ? null : block;
			} else if (blocks.isEmpty()) {
				before.add(event);
			} else if (!event.isCharacters() || !event.asCharacters().isWhiteSpace()) {
				after.add(event);
			}
		}
		// The input is closed here, so all further reading comes from the buffer.
		input.close();
		buffer = new LinkedList<XMLEvent>(before);
		// The records come out in whatever order and number the ShuffleControl returns.
		for (List<XMLEvent> record : shuffleControl.reorderBlocks(blocks)) {
			buffer.addAll(record);
		}
		buffer.addAll(after);
	}

	@Override
	protected void fillBuffer() {
		// all events are buffered at construction
	}
}
