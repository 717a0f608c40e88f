package nl.dorvolio.syrira.pvm.service.certificate;

/**
 * Kind of a labelled text input: plain text or a password (shown masked).
 */
public enum ModelType {
	TEXT, PASSWORD
}
