package nl.dorvolio.syrira.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;
import nl.syrira.pvm.xml.route.ElementSelector;

/**
 * Base of the attribute replacers: in each output record, every element inside the record's Data that the element
 * selector matches gets the attributes {@link #computeNewAttributes(Collection)} makes, minus the ones in {@link #drop}.
 */
public abstract class AbstractAttributeReplacer {

	private static final XMLEventFactory EVENTS = XMLEventFactory.newInstance();

	/** Attributes removed after computeNewAttributes. */
	protected Collection<QName> drop = new HashSet<QName>();

	private ElementSelector selector = new ElementSelector("*");

	/**
	 * @param input mutable copy of the attributes of a selected element
	 * @return the new attributes (may be the input)
	 */
	public abstract Collection<Attribute> computeNewAttributes(Collection<Attribute> input);

	/**
	 * Replaces, in place, the selected elements of one record.
	 *
	 * @param recordEvents the events from &lt;Record&gt; to &lt;/Record&gt;
	 */
	public void replaceAttributes(List<XMLEvent> recordEvents) {
		for (int i : matches(recordEvents)) {
			StartElement s = recordEvents.get(i).asStartElement();
			List<Attribute> kept = new ArrayList<Attribute>();
			for (Attribute a : computeNewAttributes(attributes(s))) {
				if (!drop.contains(a.getName())) {
					kept.add(a);
				}
			}
			recordEvents.set(i, EVENTS.createStartElement(s.getName(), kept.iterator(), s.getNamespaces()));
		}
	}

	/**
	 * @return the indexes of the StartElements inside Data that the selector accepts
	 */
	protected List<Integer> matches(List<XMLEvent> recordEvents) {
		List<Integer> found = new ArrayList<Integer>();
		List<StartElement> ancestors = new ArrayList<StartElement>();
		for (int i = 0; i < recordEvents.size(); i++) {
			XMLEvent e = recordEvents.get(i);
			if (e.isStartElement()) {
				if (inData(ancestors) && selector.accept(e.asStartElement(), ancestors)) {
					found.add(i);
				}
				ancestors.add(e.asStartElement());
			} else if (e.isEndElement() && !ancestors.isEmpty()) {
				ancestors.remove(ancestors.size() - 1);
			}
		}
		return found;
	}

	private boolean inData(List<StartElement> ancestors) {
		for (StartElement a : ancestors) {
			if (GeneralXMLProcessor.DATA_TAG.equals(a.getName().getLocalPart())) {
				return true;
			}
		}
		return false;
	}

	/** @return a mutable copy of the element's attributes */
	protected List<Attribute> attributes(StartElement element) {
		List<Attribute> copy = new ArrayList<Attribute>();
		for (Iterator<Attribute> it = element.getAttributes(); it.hasNext();) {
			copy.add(it.next());
		}
		return copy;
	}

	protected Attribute createAttribute(QName name, String value) {
		return EVENTS.createAttribute(name, value);
	}

	/**
	 * @param expression element name, /a/b, //a/b or *
	 */
	public void setElementSelector(String expression) {
		selector = new ElementSelector(expression);
	}
}
