/*
 * Parses an XML report once into a DOM Document kept for subclasses, finds child elements by name
 * and renders the document back as indented text. File and string input share one private
 * constructor, so they get the same parser setup and error wrapping.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML report (Report / ProcessingResult / Validation / Details), read from a file or from XML text.
 */
public class XmlReportFile {

	protected Document document;

	public XmlReportFile(File file) {
		// The file is passed as a URI system id, so the parser opens and reads the file itself.
		this(new InputSource(file.toURI().toString()));
	}

	public XmlReportFile(String xml) {
		this(new InputSource(new StringReader(xml)));
	}

	private XmlReportFile(InputSource source) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turns on the JAXP secure-processing feature, which makes the parser enforce its
			// processing limits.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			document = factory.newDocumentBuilder().parse(source);
		} catch (Exception e) {
			// Any setup or parse failure becomes an unchecked IllegalArgumentException that keeps
			// the cause.
			throw new IllegalArgumentException("Cannot read the report: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the first child element of parent with that name, or null (also for a null parent)
	 */
	protected Element childByName(Element parent, String name) {
		// Only direct children are searched, not deeper descendants, and the null check lets
		// lookups chain through a missing parent.
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	public String asText() throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}
}
