/*
 * Base class for the status shown under the TRES panel: subclasses supply short and tooltip texts
 * and build them with its helpers.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.commons.lang3.StringUtils;

abstract class TresResponse {
	
	protected ITranslator translator;

	protected long timestamp;
	
	/**
	 * Maximum width, including the ellipsis, passed to StringUtils.abbreviate; subclasses may
	 * lower it.
	 */
	protected int shortLength;
	
	public TresResponse() {
		this.timestamp = System.currentTimeMillis();
		this.shortLength = 110;
	}
	
	abstract String asShortText();
	
	abstract String asToolTipText();
	
	protected String abbreviate(String s) {
		return StringUtils.abbreviate(s, shortLength);
	}

	void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
	
	/**
	 * Falls back to the default when no translator is set or when the translation still contains
	 * its key.
	 */
	protected String getText(String key, String defaultText) {
		if (this.translator != null) {
			String text = this.translator.getText(key);
			if ((defaultText == null) || (!text.contains(key))) {
				return text;
			}
		}
		return defaultText;
	}
}
