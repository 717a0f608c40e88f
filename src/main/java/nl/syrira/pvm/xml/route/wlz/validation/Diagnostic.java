/*
 * Mutable holder for one validation finding: a code, an optional return code, location strings and
 * optional details, printed through ToStringBuilder. The locations list is made per instance and
 * handed out live, so callers add locations through getLocations.
 */
package nl.syrira.pvm.xml.route.wlz.validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Diagnostic {

	private String code,returnCode;
	private List<String> locations = new ArrayList<String>();
	private String details;
	
	public Diagnostic(){
		super();
	}
	
	public String getCode() {
		return code;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public List<String> getLocations() {
		return locations;
	}

	
	public String getDetails() {
		return details;
	}

	
	public void setCode( String code) {
		this.code = code;
	}

	public void setReturnCode( String returnCode) {
		this.returnCode = returnCode;
	}
	
	public void setDetails( String details) {
		this.details = details;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("code", code)
				.append("returnCode", returnCode)
				.append("locations", locations)
				.append("details", details)
				.toString();
	}
	
	

}
