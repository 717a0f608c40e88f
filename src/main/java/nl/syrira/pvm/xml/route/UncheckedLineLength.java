/*
 * Line-length check that accepts every line without inspecting it, logging a single warning per
 * instance the first time it is asked.
 */
package nl.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.xml.conversion.LineFormatSpecifier;

import org.apache.log4j.Logger;

public class UncheckedLineLength implements LineLengthSafety {

	private static final Logger LOGGER=Logger.getLogger(UncheckedLineLength.class);
	
	/**
	 * Per-instance flag, so each new instance warns once on its own first call.
	 */
	private boolean logged=false;
	
	public boolean isSafeToParse(LineFormatSpecifier format, String line) {
		if(!logged){
			LOGGER.warn("FixedPosition format line length requirements are not checked, short lines are padded with spaces");
			logged=true;
		}
		return true;
	}

}
