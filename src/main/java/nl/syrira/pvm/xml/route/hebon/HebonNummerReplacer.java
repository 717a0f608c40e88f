package nl.syrira.pvm.xml.route.hebon;

import javax.xml.namespace.QName;

/**
 * Overwrite hebon nummer
 * 
 *  Input: <tres hebonnummer="1234">...</tres>
 *  Output: <tres hebonnummer="xyz">...</tres>
 *
 * 
 */
public class HebonNummerReplacer extends SingleAttributeEncryptor {

	/**
	 * Selects tres elements and rewrites their hebonnummer attribute with a cached replacement
	 * value.
	 */
	public HebonNummerReplacer(){
		setElementSelector("tres");
		setAttributeQName(new QName("hebonnummer"));
	}
	
}
