/*
 * Computes an age for "Afgeleid" elements and adds it as an attribute. It reads a date attribute,
 * an optional reference date and an optional pattern attribute, and parses them with a non-lenient
 * SimpleDateFormat. The injected AgeComputer turns the parsed dates into the age. If the date is
 * missing or anything fails, the attributes come back unchanged.
 */
package nl.syrira.pvm.xml.route.volandis;

import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.syrira.pvm.xml.conversion.AgeComputer;
import nl.dorvolio.syrira.pvm.xml.route.AbstractAttributeReplacer;

public class AgeReplacer extends AbstractAttributeReplacer {
		   
	public AgeReplacer(){
		super();
		setElementSelector("Afgeleid");
		// Field initializers have already run at this point, so bd and ad still hold their default
		// names when they are added to drop.
		drop.add(bd);
		drop.add(ad);
	}
	
	/**
	 * This is the fallback used when no pattern attribute is present; for example, "20010315"
	 * reads as 15 March 2001.
	 */
	private String           pattern     = "yyyyMMdd";	
	private QName            bd          = new QName("geboortedatum");
	private QName            ad          = new QName("activiteitdatum");	
	private QName            patternTag  = new QName("pattern");
	private String           ageTag      = "leeftijd";
	private String           namespaceUri= null;
	private AgeComputer      ageComputer = null;
	
	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> attributes) {				
		Integer age = computedAge(attributeValue(attributes, patternTag), 
								  attributeValue(attributes, bd), 
								  attributeValue(attributes, ad));
		if(age != null) 
			attributes.add(createAttribute(new QName(namespaceUri, ageTag), age.toString()));		
		return attributes;
	}

	private Integer computedAge(String patternFromAttribute, String date, String reference) {
		String actualPattern = patternFromAttribute;
		if( actualPattern == null)
			actualPattern = pattern;
		if(date == null)
			return null;
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat(actualPattern);
			// Non-lenient parsing rejects impossible dates such as "20011301" (month 13) instead
			// of rolling them over; the catch below then yields no age.
			sdf.setLenient(false);
			// Without a reference date the one-argument AgeComputer call is used; when there is
			// one, the same format parses both dates.
			return reference == null ? ageComputer.forDate(sdf.parse(date)) : ageComputer.forDate(sdf.parse(date), sdf.parse(reference));
		} catch (Exception e) {
			// unparsable dates or patterns yield no age
		}
		return null;
	}

	/**
	 * Returns the value of the first attribute whose QName is equal to name, or null when none
	 * matches; a null name matches nothing.
	 */
	private String attributeValue(Collection<Attribute> attributes, QName name){
		for( Attribute a : attributes) {
			if(a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return null;
	}
	public void setAgeTag(String ageTag) {
		this.ageTag = ageTag;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	
	public void setAgeComputer(AgeComputer ageComputer) {
		this.ageComputer = ageComputer;
	}
	
	public void setDateAttribute( String date) {
		bd = new QName(date);
	}

	public void setReferenceAttribute( String reference) {
		ad = reference == null ? null : new QName(reference);
	}

	public void setPatternAttribute( String pattern) {
		patternTag = pattern == null? null : new QName(pattern);
	}

	public void setDrop( Collection<? extends QName> names) {
		drop.clear();
		if( names != null)
			drop.addAll(names);
	}
}
