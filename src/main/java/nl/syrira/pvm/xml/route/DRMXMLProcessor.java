/*
 * Processor whose reading starts from a DRMInputState bound to this processor instead of the
 * default initial state.
 */
package nl.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.xml.std.DRMInputState;
import nl.dorvolio.syrira.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.syrira.pvm.xml.std.ReadingState;

public class DRMXMLProcessor extends DefaultGeneralXMLProcessor{

	public ReadingState createInitialState() {
		return new DRMInputState(this);
	}
	
}
