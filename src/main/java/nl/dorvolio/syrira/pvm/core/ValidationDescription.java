/*
 * Holds one validation finding in fields set once in the constructor: a numeric code, the field, a
 * message key, the offending content, two source references and whether it is fatal. toString
 * joins these fields into a single log line.
 */
package nl.dorvolio.syrira.pvm.core;

/**
 * Immutable description of one validation error.
 */
public class ValidationDescription {

	private final int code;
	private final String field;
	private final String errorMsg;
	private final String content;
	private final String sourceRef;
	private final boolean fatal;
	private final String additionalSourceRef;

	public ValidationDescription(int code, String field, String errorMsg, String content, String sourceRef,
			boolean fatal, String additionalSourceRef) {
		this.code = code;
		this.field = field;
		this.errorMsg = errorMsg;
		this.content = content;
		this.sourceRef = sourceRef;
		this.fatal = fatal;
		this.additionalSourceRef = additionalSourceRef;
	}

	public int getCode() {
		return code;
	}

	public String getField() {
		return field;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getContent() {
		return content;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public boolean isFatal() {
		return fatal;
	}

	public String getAdditionalSourceRef() {
		return additionalSourceRef;
	}

	@Override
	public String toString() {
		// For code 30, fatal, message key pvm.error.technical, sourceRef "-", a null field and
		// content x, this gives "30 (fatal) pvm.error.technical [-] null=x".
		return code + (fatal ? " (fatal) " : " ") + errorMsg + " [" + sourceRef + "] " + field + "=" + content;
	}
}
