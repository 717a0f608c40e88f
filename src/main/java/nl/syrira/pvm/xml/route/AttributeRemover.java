package nl.syrira.pvm.xml.route;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.syrira.pvm.xml.route.AbstractAttributeReplacer;

/**
 * Subclass of AbstractAttributeReplacer for XML filtering.
 * Removes the specified attributes (via configuration).
 *
 *
 */
public class AttributeRemover extends AbstractAttributeReplacer {

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
		// Returns input unchanged: removal happens through drop in the parent.
		return input;
	}

	/**
	 * Configures the list of attributes to remove.
	 *
	 * @param attributeNames the attribute names without namespace prefix.
	 */
	public void setAttributesToDrop(Collection<String> attributeNames) {
		// Replaces any previous drop list. Names get no namespace, so only unqualified attributes
		// match; a null collection throws after clearing.
		drop.clear();
		for (String localName : attributeNames) {
			drop.add(new QName(localName));
		}
	}

}
