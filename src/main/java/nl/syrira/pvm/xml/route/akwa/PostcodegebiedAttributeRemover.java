/*
 * Configures the inherited attribute removal for the postcodegebied attribute, with the element
 * selector set to Patient.
 */
package nl.syrira.pvm.xml.route.akwa;

import javax.xml.namespace.QName;

import nl.syrira.pvm.xml.route.AttributeRemover;

public class PostcodegebiedAttributeRemover extends AttributeRemover{

	public PostcodegebiedAttributeRemover(){
		// Field initializers run before this body, so postcodegebied is already set when it is
		// added.
		drop.add(postcodegebied);
		setElementSelector("Patient");
	}
	
	private QName postcodegebied=new QName("postcodegebied");
}
