package nl.dorvolio.syrira.pvm.i18n;

/**
 * Key to text lookup.
 */
public interface ITranslator {

	/** @return the text for the key; for a missing key a text containing the key */
	String getText(String key);

	boolean isTranslationAvailable(String key);
}
