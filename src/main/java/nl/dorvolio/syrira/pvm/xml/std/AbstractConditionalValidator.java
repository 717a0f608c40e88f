package nl.dorvolio.syrira.pvm.xml.std;

import java.util.List;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextValidator;

/**
 * A validator that applies only to the configured record types, or to all records when none are configured.
 */
public abstract class AbstractConditionalValidator implements PseudonimizationRecordContextValidator {

	private List<String> types;

	protected boolean apply(String recordType) {
		return types == null || types.isEmpty() || types.contains(recordType);
	}

	public void setTypes(List<String> types) {
		this.types = types;
	}
}
