package nl.dorvolio.syrira.pvm.xml.std.shufflecontrol;

import java.util.List;

import javax.xml.stream.events.XMLEvent;

/**
 * Gets the records as event blocks (one block a Record) and returns them in output order.
 */
public interface ShuffleControl {

	List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks);
}
