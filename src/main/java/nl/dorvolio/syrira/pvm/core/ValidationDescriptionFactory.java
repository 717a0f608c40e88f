/*
 * A single factory method that builds an error description from a code, field, message, content,
 * source references and a fatal flag.
 */
package nl.dorvolio.syrira.pvm.core;

/**
 * Creates {@link ValidationDescription}s for validators.
 */
public interface ValidationDescriptionFactory {

	ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef,
			boolean fatal, String additionalSourceRef);
}
