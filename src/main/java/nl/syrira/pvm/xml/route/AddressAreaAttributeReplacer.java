package nl.syrira.pvm.xml.route;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.syrira.plato.tool.addressarea.AddressAreaConversion;
import nl.dorvolio.syrira.pvm.xml.route.AbstractAttributeReplacer;

/**
 * <p>
 * Implementatie van AbstractAttributeReplacer dat de 4 attributen voor huidige locatie,
 * die door de bron worden aangeleverd, weghaalt en vervangt door twee eigen attributen:
 * de wijkcode en een versleuteld pakket (zie {@code Wijkcodering_SyriRa}). De default
 * attribuutnamen zijn '<tt>code</tt>' en '<tt>epht</tt>' (encrypted post code
 * in hex) maar kunnen via de XML aangepast worden.
 * </p>
 * <p>
 * Als de gegevens waarover de locatie naar wijkcode kan worden bepaald niet in de XML
 * staan, wordt het attribuut code met de waarde in '<tt>areaWhenNullValue</tt>' gebruikt.
 * </p>
 *         De normalisatie van de wijkcode - die door de API in String wordt geleverd -
 *         kan worden aangepast door subklasse van deze klasse te maken.
 */
public class AddressAreaAttributeReplacer extends AbstractAttributeReplacer {

	/**
	 * Field initializers have run, so the four QNames are non-null here. The parent drops these
	 * attributes, limited to the selected element.
	 */
	public AddressAreaAttributeReplacer() {
		drop.add(pc4);
		drop.add(pcA);
		drop.add(hnr);
		drop.add(htv);

		setElementSelector("Wijkcodering_SyriRa");
	}

	private QName pc4 = new QName("pcCijfers");
	private QName pcA = new QName("pcLetters");
	private QName hnr = new QName("huisnummer");
	private QName htv = new QName("toevoeging");

	private String wijkcode = "code";
	private String versleuteld = "epht";

	/**
	 * QName treats a null namespace URI as no namespace, so added attributes are unqualified by
	 * default.
	 */
	private String namespaceUri = null;

	private AddressAreaConversion addressAreaConversion;

	private String areaWhenNullValue;

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {

		// Same collection as input: additions modify it, so it must be modifiable.
		Collection<Attribute> result = input;

		// Missing source attributes are passed as null. If no area is found and areaWhenNullValue
		// is unset, no code attribute is added.
		String areaNumber = normalizeAreaNumber(addressAreaConversion.determineAreaNumber(attributeValue(input, pc4),
				attributeValue(input, pcA), attributeValue(input, hnr), attributeValue(input, htv)));
		if (null != areaNumber) {
			result.add(createAttribute(new QName(namespaceUri, wijkcode), areaNumber));
		}
		try {
			// The encrypted attribute is always added, even without an area code; a
			// SecurityException aborts processing as RuntimeException.
			result.add(createAttribute(new QName(namespaceUri, versleuteld), addressAreaConversion.encrypt(attributeValue(input, pc4),
					attributeValue(input, pcA), attributeValue(input, hnr), attributeValue(input, htv))));
		} catch (nl.dorvolio.syrira.plato.tool.security.exception.SecurityException e) {
			throw new RuntimeException(e);
		}

		return result;
	}

	/**
	 * Normaliseer de gevonden wijkcode (na omzetting in String) voordat die aan het
	 * attribuut wordt toegevoegd als eigen code. Wanneer de waarde null is, wordt standaard
	 * de waarde {@link #areaWhenNullValue} gebruikt. Subklassen kunnen deze methode
	 * overschrijven om een eigen normaliseraar/filter te applyceren.
	 * 
	 * @param areaNumber
	 *            de wijkcode zoals uit de conversie naar string verkregen; mag null zijn.
	 * @return de normalisatie.
	 */
	protected String normalizeAreaNumber(String areaNumber) {
		if (null == areaNumber) {
			return areaWhenNullValue;
		}
		return areaNumber;
	}

	/**
	 * Matches the full QName, namespace included; returns the first match, or null when absent or
	 * the collection is empty.
	 */
	private String attributeValue(Collection<Attribute> attributes, QName name) {
		Iterator<Attribute> iterator = attributes.iterator();
		Attribute attribute;
		do {
			if (!iterator.hasNext()) {
				return null;
			}
			attribute = iterator.next();
		} while (!attribute.getName().equals(name));
		return attribute.getValue();
	}

	public void setAddressAreaConversion(AddressAreaConversion conversion) {
		this.addressAreaConversion = conversion;
	}

	public void setNamespaceUri(String namespaceUrl) {
		this.namespaceUri = namespaceUrl;
	}

	public void setAreaWhenNullValue(String wijkcodeGebruiktAlsNietGevonden) {
		areaWhenNullValue = wijkcodeGebruiktAlsNietGevonden;
	}

}
