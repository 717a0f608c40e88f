package nl.dorvolio.syrira.pvm.xml.std;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;

/**
 * What the reading states work with: the output, new record contexts and the per-record work.
 */
public interface ReadingStateMachine {

	XMLEventWriter getOutput();

	PseudonimizationRecordContext createRecordContext();

	/** Validates the record, and writes its pseudonyms to the output. */
	void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) throws XMLStreamException;

	void handleHeaderProperty(String property, String value, ProcessingResult result);
}
