/*
 * Opt-out answer that always excludes a record, used when neither BSN with birthdate nor the
 * configured extra field is present; toString gives the reason.
 */
package nl.syrira.pvm.xml.route.mediq;

import nl.dorvolio.syrira.pvm.xml.route.OptOutValidator;

class InsufficientInformationQuery extends OptOutValidator.OptOutRegister.OptOutQuery {
	
	private String sourceRef;
	
	public InsufficientInformationQuery(String ref){
		this.sourceRef = ref;
	}

	@Override
	public boolean optOut() {
		return true;
	}
	
	public String toString(){
		return "EXCLUDE["+this.sourceRef+"]: Insufficient information (BSN and DoB are required)";
	}

}
