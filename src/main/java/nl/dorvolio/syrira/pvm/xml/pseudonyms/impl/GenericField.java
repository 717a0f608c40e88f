package nl.dorvolio.syrira.pvm.xml.pseudonyms.impl;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonymGenerator;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.justifiers.Justifier;

/**
 * A label's value passed through its justifiers (manipulators) in list order; null when the value is absent.
 * As a generator it writes that value as the pseudonym.
 */
public class GenericField implements PseudonymGenerator {

	private String label;
	private List<Justifier> manipulators = new ArrayList<Justifier>();

	public String getValue(PseudonimizationRecordContext pc) {
		String value = pc.getValue(label);
		for (int i = 0; value != null && i < manipulators.size(); i++) {
			value = manipulators.get(i).justify(value);
		}
		return value;
	}

	public String generate(PseudonimizationRecordContext pc) {
		return getValue(pc);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setManipulators(List<Justifier> manipulators) {
		this.manipulators = manipulators;
	}
}
