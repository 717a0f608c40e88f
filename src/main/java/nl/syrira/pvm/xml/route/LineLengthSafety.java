package nl.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.xml.conversion.LineFormatSpecifier;

/**
 * Decides whether a fixed-position line can safely be parsed with a format; unsafe lines are skipped and reported.
 */
public interface LineLengthSafety {

	boolean isSafeToParse(LineFormatSpecifier format, String line);
}
