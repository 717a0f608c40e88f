/*
 * Runs an XSLT stylesheet over an input file and reports each Fout element in the result as a
 * Diagnostic, returning how many were reported. The stylesheet is AW317.xsl unless set, is
 * resolved under root, and is compiled afresh on every apply. The TransformerFactory is created on
 * first use and kept, unless one is injected. The result is built as a DOM, converted to JDOM and
 * searched with XPath.
 */
package nl.syrira.pvm.xml.route.wlz.validation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.DOMBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.w3c.dom.Document;

class XSLTCheck {
	
	private static Log LOG = LogFactory.getLog(XSLTCheck.class);
	
	private static final String DIAG_CODE_TAG      = "Code";
	private static final String DIAG_RETURNCODE_TAG= "Retourcode";
	private static final String DIAG_LOCATION_TAG  = "Locatie";
	private static final String DIAG_DETAIL_TAG    = "Details";
	private String root;
	private String xsltFile = "AW317.xsl";
	private TransformerFactory transformerFactory;

	
	public XSLTCheck() {
	}
	
	public void setRoot( String root) {
		this.root = root;
	}
	
	int apply( File iWlzFile, Reporter reportTo) throws Exception {
		TransformerFactory factory = getTransformerFactory();
		// Throws FileNotFoundException when the stylesheet is absent or unreadable. This and any
		// transform error propagate to the caller.
		Source source = getXSLTasSource(xsltFile);
		Transformer transformer = factory.newTransformer(source);
		final DOMResult outputTarget = new DOMResult();
		StreamSource streamSource = new StreamSource(iWlzFile);
		try{
			transformer.clearParameters();
			LOG.debug("Start XSLT" + xsltFile);
			transformer.transform(streamSource, outputTarget);
		}finally{
			// The reset runs even when transform throws, and reporting starts only after a
			// complete transformation.
			transformer.reset();
			transformer = null;
			LOG.debug("XSLT complete");
		}			
		return report(iWlzFile, reportTo, (Document)outputTarget.getNode());
	}

	int report( File iWlzFile, Reporter reportTo, Document w3cDocument) {
		LOG.debug("Start reporting...");
		final org.jdom2.Document document = new DOMBuilder().build(w3cDocument);
		w3cDocument = null;
		final Element rootNode = document.getRootElement();
		final Namespace rNS = rootNode.getNamespace();
		int count = 0;
		final XPathFactory xpfac = XPathFactory.instance();
		// Prefix r is bound to the root element's namespace URI, so Fout elements at any depth
		// match only when they share that namespace.
		final XPathExpression<Element> xPathF = xpfac.compile("//r:Fout", Filters.element(), null, new Namespace[]{Namespace.getNamespace("r", rNS.getURI())});
		LOG.debug("At XPath evaluation loop start");
		for(Element element : xPathF.evaluate(document)) {
				Diagnostic d = createDiagnostic( element);
				reportTo.found(iWlzFile.getName(), d);
				count++;
		}
		return count;
	}
	
	/**
	 * Looks up children in the Fout element's own namespace. A missing Code gives a null code,
	 * Retourcode and Details stay null when absent, and each Locatie adds its
	 * whitespace-normalized text in document order.
	 */
	private Diagnostic createDiagnostic( Element foutNode) {
		final Namespace rNS = foutNode.getNamespace();
		final Diagnostic diag = new Diagnostic();
		diag.setCode(foutNode.getChildText(DIAG_CODE_TAG, rNS));
		if( foutNode.getChild(DIAG_RETURNCODE_TAG, rNS) != null)
			diag.setReturnCode(foutNode.getChildText(DIAG_RETURNCODE_TAG, rNS));
		for( Element loc : foutNode.getChildren(DIAG_LOCATION_TAG, rNS))
			diag.getLocations().add(loc.getTextNormalize());
		if( foutNode.getChild(DIAG_DETAIL_TAG, rNS) != null)
			diag.setDetails(foutNode.getChildText(DIAG_DETAIL_TAG, rNS));
		return diag;	
	}
	
	protected Source getXSLTasSource(String path) throws Exception{
		// With a null root, the path is resolved on its own, relative to the working directory if
		// it is not absolute.
		File xslt = new File(root, path);
		if(xslt.exists() && xslt.canRead())
			return new StreamSource(xslt);
		throw new FileNotFoundException(path);
	}
	

	protected TransformerFactory getTransformerFactory() {
		if(transformerFactory == null) {
			LOG.debug("Creating default Transformer.");
			transformerFactory = TransformerFactory.newInstance();
			try {
				// no external DTDs are fetched while reading the input
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (IllegalArgumentException e) {
				// A factory that rejects the attribute is still used, just without the
				// restriction.
				LOG.debug("External DTD access cannot be restricted by this TransformerFactory.");
			}
		}
		return transformerFactory;
	}
	
	public void setXsltFile(String xsltFile) {
		this.xsltFile = xsltFile;
	}

	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}
	
	

}
