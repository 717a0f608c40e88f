/*
 * Unchecked error raised when the input holds no mediq start element.
 */
package nl.syrira.pvm.xml.route.mediq;

public class HeaderNotFoundException extends RuntimeException{
	
	private static final long serialVersionUID = 1L;
	
	public HeaderNotFoundException(){
		super("Header element '" + "mediq" + "' not found.");
	}

}
