/*
 * Rewrites one configured attribute on the selected elements. prepare passes that attribute's
 * value to loadInCache and reports whether it was present. computeNewAttributes returns a copy of
 * the attributes with that one replaced by its encryptUsingCache value. attributeName starts as
 * null, so it must be set through setAttributeQName or setAttributeName first.
 */
package nl.syrira.pvm.xml.route.hebon;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.syrira.pvm.xml.route.AbstractAttributeTRESEncryptor;

/**
 * Overwrite value of attribute X with a value from 
 *  the cache. Configurable.
 *
 * 
 */
public class SingleAttributeEncryptor extends AbstractAttributeTRESEncryptor{

	public SingleAttributeEncryptor(){
		setElementSelector("tres");
	}
	
	private QName attributeName = null;
	

	@Override
	public boolean prepare(Collection<Attribute> attrs) {
		Attribute attribute = findByName(attrs, attributeName);
		if(attribute != null){
			loadInCache(attribute.getValue());
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * The input collection is not modified, and the replacement is appended, so the replaced
	 * attribute moves to the end of the returned list.
	 */
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
		ArrayList<Attribute> result = new ArrayList<Attribute>();
		result.addAll(input); 
		Attribute in = findByName(input, attributeName);
			
		if(in != null){
			// replace.
			result.remove(in);
			result.add(createAttribute(attributeName,
					encryptUsingCache(in.getValue())));
		}
		
		return result;
	}
	
	private Attribute findByName(Collection<Attribute> attrs, QName name){
		for(Attribute candidate: attrs){
			if(candidate.getName().equals(name)){
				return candidate;
			}
		}
		return null;
	}

	public void setAttributeQName(QName q){
		this.attributeName = q;
	}

	public void setAttributeName(String s){
		this.attributeName = new QName(s);
	}


}
