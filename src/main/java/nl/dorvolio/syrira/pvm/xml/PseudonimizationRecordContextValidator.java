package nl.dorvolio.syrira.pvm.xml;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;

/**
 * Validates the records of a file: beforeFirstRecord, validate for each record, afterLastRecord. A non-null result is an
 * error for the report.
 */
public interface PseudonimizationRecordContextValidator {

	ValidationDescription validate(PseudonimizationRecordContext pc);

	void setValidationDescriptionFactory(ValidationDescriptionFactory factory);

	ValidationDescription beforeFirstRecord();

	ValidationDescription afterLastRecord();
}
