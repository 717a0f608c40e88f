package nl.syrira.pvm.xml.route;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * Checks header properties against patterns (property name to regular expression); a value that does not match adds
 * an error with the configured code, message and fatality, the property as field and the value as content.
 */
public class PatternHeaderPropertyHandler implements HeaderPropertyHandlingXMLProcessor.HeaderPropertyHandler {

	private Map<String, String> patterns = new LinkedHashMap<String, String>();
	private int code;
	private String errorMessage;
	private boolean fatal = true;

	public void handleHeaderProperty(String property, String value, ProcessingResult result) {
		String pattern = patterns.get(property);
		if (pattern != null && !value.matches(pattern)) {
			result.addErrorDesc(new ValidationDescription(code, property, errorMessage, value, null, fatal, null));
		}
	}

	public void setPatterns(Map<String, String> patterns) {
		this.patterns = patterns;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}
}
