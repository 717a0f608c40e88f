/*
 * Collects diagnostics per input name and turns them into one ValidationDescription after a file's
 * last record, plus a report section. Each name keeps at most diagnosticBound entries, dropping
 * the oldest first. afterLastRecord sets a flag so the next found call, or the next
 * afterLastRecord if nothing was found, replaces the whole map. The stored diagnostics therefore
 * cover only the current file. Per-record validation adds nothing.
 */
package nl.syrira.pvm.xml.route.wlz.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.reporting.ReportContributor;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextValidator;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Validator implements PseudonimizationRecordContextValidator,  Reporter, ReportContributor {	
	
	private static Log LOGGER = LogFactory.getLog(Validator.class);

	private static final ValidationDescriptionFactory DEFAULT_FACTORY = new ValidationDescriptionFactory() {
		
		@Override
		public ValidationDescription create(int code, String field, String errorMsg, String content,
				String sourceRef, boolean fatal, String additionalSourceRef) {
			// Passes every argument straight to the ValidationDescription constructor;
			// setValidationDescriptionFactory can replace this factory.
			return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
		}
	};
	
	public static final String REPORT_KEY = "iWlzValidator";
	
	/**
	 * Keyed by whatever name the reporter passes; XSLTCheck passes the bare file name.
	 */
	private Map<String, Collection<Diagnostic>> diagnostics = new ConcurrentHashMap<String, Collection<Diagnostic>>();
	
	private ValidationDescriptionFactory factory = DEFAULT_FACTORY;
	/**
	 * code, errorMsg and fatal are copied unchanged into each description built by
	 * asValidationDescription.
	 */
	private int code;
	private String errorMsg;
	private boolean fatal;
	/**
	 * A value of zero or less keeps every diagnostic. With the default of 100, the 101st
	 * diagnostic for a file evicts its first.
	 */
	private int     diagnosticBound    = 100;
	private boolean diagnosticLoggingEnabled = true;
	private String diagnosticSeparator = "<br/>\n";
	private boolean compactValidationContent = false;
	/**
	 * Set by afterLastRecord and reset by clearWhenNecessary.
	 */
	private boolean clearBeforeUse = false;
	
	@Override
	public void found(String inputFile, Diagnostic diagnostic) {
		clearWhenNecessary();
		// A new list is built on every call but kept only when the name has none yet.
		final Collection<Diagnostic> diagnosticsOfFile = diagnostics.getOrDefault(inputFile, createDefaultList());
		diagnosticsOfFile.add(diagnostic);
		diagnostics.put(inputFile, diagnosticsOfFile);
		if( diagnosticLoggingEnabled)
			LOGGER.warn(diagnostic.toString());
	}
	
	/**
	 * Returns whether the map was replaced. Because the flag is reset, only the first call after
	 * afterLastRecord clears.
	 */
	protected boolean clearWhenNecessary() {
		if( clearBeforeUse ) {
			diagnostics = new ConcurrentHashMap<String, Collection<Diagnostic>>();
			clearBeforeUse = false;
			return true;
		}
		return false;
	}
	
	protected Collection<Diagnostic> createDefaultList() {
		// When full, CircularFifoBuffer drops its oldest element instead of refusing the add.
		if( diagnosticBound > 0)
			return new CircularFifoBuffer(diagnosticBound);
		return new LinkedList<Diagnostic>();
	}

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext context) {
		return null;
	}

	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		clearWhenNecessary(); // nothing found since the last file: drop its diagnostics
		clearBeforeUse = true;
		final Collection<Diagnostic> fileDiagnostics = getDiagnosticsForFile();
		// A missing or empty list yields no description, so a file without findings passes.
		if(fileDiagnostics != null && ! fileDiagnostics.isEmpty())
			return asValidationDescription(fileDiagnostics);
		return null;
	}

	/**
	 * Returns the first collection in iteration order, or null if nothing was reported.
	 * ConcurrentHashMap has no fixed order, so when several names are stored the choice is not
	 * predictable.
	 */
	protected Collection<Diagnostic> getDiagnosticsForFile() {
		for( Iterator<Collection<Diagnostic>> i = diagnostics.values().iterator(); i.hasNext();) {
			return i.next();
		}
		return null;
	}
	

	protected ValidationDescription asValidationDescription(Collection<Diagnostic> diagnosticList) {
		return factory.create(code
							, null // field
							, errorMsg // errorMessage
							, asErrorContent(diagnosticList) // errorContent
							, null // sourceRef
							, fatal // fatal
							, null); // additionalSourceRef
	}

	private String asErrorContent(Collection<Diagnostic> diagnosticList) {
		return compactValidationContent? asErrorContentCompact(diagnosticList) : asErrorContentAll(diagnosticList);
	}
	
	private String asErrorContentCompact(Collection<Diagnostic> diagnosticList) {
		// Needs a non-empty list whose first diagnostic has a location. For example, three
		// diagnostics, the first with code X, location L and details a<b, give "X L: a&lt;b +
		// 2...".
		final Diagnostic first = diagnosticList.iterator().next();
		String nice = first.getCode() + " " + first.getLocations().get(0);
		if(StringUtils.isNotBlank(first.getDetails())) 
			nice = nice + ": " + formatDetails(first.getDetails());
		return nice + (diagnosticList.size() == 1 ? "" : " + " + (diagnosticList.size() - 1) + "...");	
	}
	
	private String asErrorContentAll(Collection<Diagnostic> diagnosticList) {
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for( Diagnostic diagnostic : diagnosticList) {
			// Only the first location is shown, and get(0) throws for a diagnostic without
			// locations.
			String nice = diagnostic.getCode() + " " + diagnostic.getLocations().get(0);
			if(StringUtils.isNotBlank(diagnostic.getDetails())) 
				nice = nice + ": " + formatDetails(diagnostic.getDetails());
			// The separator goes only between entries, so codes A and B give "A x", the separator,
			// then "B y".
			if(! first) {
				buf.append(diagnosticSeparator);
			}
			buf.append(nice);
			first = false;
		}
		return buf.toString();
	}
	
	protected String formatDetails(String nonBlankText) {
		// Only details are HTML-escaped here; codes and locations are written as they are.
		return StringEscapeUtils.escapeHtml4(nonBlankText);
	}
	
	public void setCode(int code) {
		this.code = code;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public void setErrorMessage(String message) {
		errorMsg = message; 
	}
	
	public void setDiagnosticLoggingEnabled(boolean diagnosticLoggingEnabled) {
		this.diagnosticLoggingEnabled = diagnosticLoggingEnabled;
	}

	public void setDiagnosticBound(int diagnosticBound) {
		this.diagnosticBound = diagnosticBound;
	}
	
	/**
	 * isChecked is always true. count and list hold the selected diagnostics, codes holds their
	 * distinct codes sorted, and first is added only when one exists. For example, codes B, A, B
	 * give count 3 and codes [A, B].
	 */
	protected Map<String, Object> asReportContribution() {
		final Map<String, Object> ctx = new HashMap<String, Object>();
		final List<Diagnostic> listD = new LinkedList<Diagnostic>();
		Diagnostic first = null;
		// only the diagnostics of the first registered file are reported
		final Iterator<Collection<Diagnostic>> i = diagnostics.values().iterator();
		if( i.hasNext()) {
			final Collection<Diagnostic> fileDiagnostics = i.next();
			listD.addAll(fileDiagnostics);
		}
		final Collection<String> codes = new HashSet<String>();			
		for( Diagnostic diagnostic : listD) {
			codes.add(diagnostic.getCode());
			if(first == null) 
				first = diagnostic;
		}
		final List<String> uniqCodes = new ArrayList<String>(codes);
		Collections.sort(uniqCodes);
        ctx.put("isChecked", Boolean.TRUE);
        ctx.put("count", listD.size());
        ctx.put("list", listD);
        ctx.put("codes", uniqCodes);
        if(first != null) 
        	ctx.put("first", first);
        return ctx;
	}
	
	@Override
	public String addContribution(Map<String, Object> reportContext) {
		// Any earlier entry under REPORT_KEY is replaced.
		reportContext.put(REPORT_KEY, asReportContribution());
		return REPORT_KEY;
	}

	public void setDiagnosticSeparator(String diagnosticSeparator) {
		this.diagnosticSeparator = diagnosticSeparator;
	}

	public void setCompactValidationContent(boolean compactValidationContent) {
		this.compactValidationContent = compactValidationContent;
	}
	
	
}
