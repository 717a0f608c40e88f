package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;

/**
 * Base of a tab in the settings dialog: its title and tooltip translation keys, its component built from the user
 * properties, validation and submit handling.
 */
public abstract class AbstractSettingsTab {

	public abstract String getTitleKey();

	public abstract String getTooltipKey();

	public abstract boolean isSubmitButtonEnabled();

	/** @param userProperties the user's settings, may be null */
	public abstract JComponent createComponent(Properties userProperties);

	/** @return validation messages, or null when there are none */
	public abstract List<String> validate();

	public abstract void onSubmit(Properties userProperties);

	public abstract void setTranslator(ITranslator translator);
}
