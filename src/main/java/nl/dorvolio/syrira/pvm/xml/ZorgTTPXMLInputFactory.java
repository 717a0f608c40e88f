package nl.dorvolio.syrira.pvm.xml;

import java.io.File;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;

/**
 * Turns an input file into a PVM XML event stream.
 */
public interface ZorgTTPXMLInputFactory {

	/** Name of the reader property holding the progress (a Float from 0 to 1). */
	String PROGRESS_PROPERTY = "nl.dorvolio.syrira.pvm.xml.reader.progress";

	/**
	 * @param tracker may be null
	 */
	XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception;
}
