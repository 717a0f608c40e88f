/*
 * Opt-out answer that never excludes a record; it is used for records that carry the configured
 * extra field, and toString states the reason.
 */
package nl.syrira.pvm.xml.route.mediq;

import nl.dorvolio.syrira.pvm.xml.route.OptOutValidator;

class MediqDataNeverExcludedQuery extends OptOutValidator.OptOutRegister.OptOutQuery {
	
	private String sourceRef;
	
	public MediqDataNeverExcludedQuery(String sourceRef){
		this.sourceRef = sourceRef;
	}

	@Override
	public boolean optOut() {
		return false;
	}
	
	public String toString(){
		return "INCLUDE[" + sourceRef + "]: Mediq owned data is always included.";
	}
	
}
