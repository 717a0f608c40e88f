/*
 * Loads an XML report through the parent class and then prunes it. Each constructor runs sanitize
 * right after super, because sanitize reads the inherited document. It walks from the document
 * root through ProcessingResult and Validation to Details, and deletes every OffendingData element
 * under Details. If Details is absent, the document stays as loaded.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SanitizedXmlReport extends XmlReportFile {
	
	private static Log LOGGER = LogFactory.getLog(SanitizedXmlReport.class);

	public SanitizedXmlReport(File f) {
		super(f);
		sanitize();
	}
	
	public SanitizedXmlReport(String xml) {
		super(xml);
		sanitize();
	}

	private void sanitize() {
		Element root = document.getDocumentElement();
		Node node = childByName(root, "ProcessingResult");
		LOGGER.debug("node: "+node.toString());
		Element pr = (Element) node;
		Element v = childByName(pr, "Validation");
		LOGGER.debug("node: "+v);
		Element details = childByName(v, "Details");
		if (details == null) {
			return;
		}
		final NodeList ods = details.getElementsByTagName("OffendingData");
		// the list is live, so walk it backwards while removing
		for (int i = ods.getLength() - 1; i >= 0; i--) {
			node = ods.item(i);
			LOGGER.debug("node: "+node);
			// A node that cannot be detached is logged and skipped, so one failure does not stop
			// the remaining removals.
			try {
				node.getParentNode().removeChild(node);
			} catch (DOMException de) {
				LOGGER.error("Removing node: "+node+" failed: "+ de.getMessage());
				LOGGER.debug("Exception", de);
			}
		}
	}

}
