package nl.dorvolio.syrira.pvm.xml.validation.compare;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;

/**
 * A condition on a record.
 */
public interface FieldCompare {

	boolean compare(PseudonimizationRecordContext pc);
}
