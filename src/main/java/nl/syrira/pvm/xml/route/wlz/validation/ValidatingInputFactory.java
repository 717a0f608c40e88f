/*
 * Wraps another input factory so that each input file is first checked by a new XSLTCheck before
 * the delegate opens it. Findings go to the configured Reporter. An exception from the check
 * becomes a single PVM001 diagnostic instead of stopping the read. A ProgressTracker, if given,
 * shows an indeterminate validating message and then a completion message, translated when a
 * translator is set.
 */
package nl.syrira.pvm.xml.route.wlz.validation;

import java.io.File;

import javax.xml.stream.XMLEventReader;
import javax.xml.transform.TransformerFactory;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;

public class ValidatingInputFactory implements ZorgTTPXMLInputFactory {
	
	public static final String KEY_VALIDATING = "pvm.iWlz.validating";
	public static final String KEY_DONE = "pvm.iWlz.done";


	private ZorgTTPXMLInputFactory delegate;
	private Reporter reportTo;
	private String xsltRoot;
	private String entryXslt = null;
	private ITranslator translator;
	private TransformerFactory transformerFactory = null;

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setDelegate(ZorgTTPXMLInputFactory delegate) {
		this.delegate = delegate;
	}

	public void setReportTo(Reporter reportTo) {
		this.reportTo = reportTo;
	}

	public void setXsltRoot(String xsltRoot) {
		this.xsltRoot = xsltRoot;
	}

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		startValidating(tracker);
		validate(input, tracker, reportTo);
		signalDone(tracker);
		// The delegate reads the file again from the start after validation has read it fully; the
		// count returned by validate is not used here.
		return delegate.createXMLEventReader(input, tracker);
	}

	protected int validate(File input, ProgressTracker tracker, Reporter reportTo) throws Exception{
		XSLTCheck inputChecker = createInputChecker();
		try {
			return inputChecker.apply(input, reportTo);
		} catch (Exception e) {
			reportTo.found(input.getPath(), asDiagnostic(e));
			// Counts as one finding, matching the single diagnostic just reported.
			return 1;
		}
	}

	/**
	 * A fresh checker is built for each input, so setter changes apply to the next file. An unset
	 * entry stylesheet or factory leaves XSLTCheck's own defaults in place.
	 */
	protected XSLTCheck createInputChecker() {
		XSLTCheck inputChecker = new XSLTCheck();
		inputChecker.setRoot(xsltRoot);
		if(entryXslt != null )
			inputChecker.setXsltFile(entryXslt);
		if( transformerFactory != null )
			inputChecker.setTransformerFactory(transformerFactory);
		return inputChecker;
	}
	
	private Diagnostic asDiagnostic(Exception e) {
		Diagnostic diag = new Diagnostic();
		diag.setCode("PVM001");
		diag.getLocations().add("-"); // the Validator shows each diagnostic's first location
		diag.setDetails("XSLT validation check not completed due to " + e);
		return diag;
	}

	private void startValidating(ProgressTracker tracker) {
		if(tracker == null)
			return;
		tracker.setDeterministic(false);
		tracker.setMessage(message(KEY_VALIDATING
				,"Validating..."));
	}
	
	private void signalDone(ProgressTracker tracker) {
		if(tracker == null)
			return;
		tracker.setMessage(message(KEY_DONE
				,"Validation complete."));
	}
	
	private String message(String key, String defaultText) {
		if( translator == null )
			return defaultText;
		// When a translator is set, the translated key is used and the default text is ignored.
		return translator.getText(key);
	}

	public void setEntryXslt( String xsltFile) {
		this.entryXslt = xsltFile;
	}

	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}
	

}
