package nl.dorvolio.syrira.pvm.xml.std.shufflecontrol;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.events.XMLEvent;

/**
 * Puts the records in a random order, so that the output order does not reveal the input order.
 */
public class BasicShuffleControl implements ShuffleControl {

	public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
		List<List<XMLEvent>> result = new ArrayList<List<XMLEvent>>(blocks);
		Collections.shuffle(result, new SecureRandom());
		return result;
	}
}
