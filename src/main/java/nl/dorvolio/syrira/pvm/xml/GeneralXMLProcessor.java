package nl.dorvolio.syrira.pvm.xml;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.syrira.pvm.ProcessingResult;

/**
 * Processes a PVM XML input into the output; holds the element and attribute names of PVM XML.
 */
public interface GeneralXMLProcessor {

	QName DRM_TAG = new QName("PVM");
	QName PVM_TAG = new QName("PVM");
	String HEADER_TAG = "Header";
	String RECORD_TAG = "Record";
	String DATA_TAG = "Data";
	String SOURCE_VALUE_TAG = "sourceValue";
	QName SOURCE_REF_ATTRIBUTE = new QName("sourceRef");
	QName TYPE_ATTRIBUTE = new QName("type");
	QName LABEL_ATTRIBUTE = new QName("label");

	void process(XMLEventReader input, XMLEventWriter output, ProcessingResult result) throws XMLStreamException;
}
