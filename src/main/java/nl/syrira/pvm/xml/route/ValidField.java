/*
 * Field comparison that passes only when the labelled value is both provided and valid within the
 * configured scope.
 */
package nl.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationScope;
import nl.dorvolio.syrira.pvm.xml.validation.compare.FieldCompare;

public class ValidField implements FieldCompare {

	private String label;
	
	/**
	 * Used as the validity scope unless setScope replaces it.
	 */
	private PseudonimizationScope scope=PseudonimizationScope.DEFAULT_SCOPE;
	
	public boolean compare(PseudonimizationRecordContext pc) {
		// Both checks must hold: a provided but invalid value, or an absent one, yields false.
		if(pc.isValueProvided(label) && pc.isValueValid(label,scope)){
			return true;
		}
		return false;
	}

	public void setLabel(final String label) {
		this.label = label;
	}
	
	public void setScope(PseudonimizationScope scope) {
		this.scope = scope;
	}

}
