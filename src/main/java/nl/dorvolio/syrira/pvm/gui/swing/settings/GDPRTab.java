/*
 * Settings tab that shows a GDPRPanel, with fixed translation keys for its title and tooltip, no
 * submit button, nothing to validate and nothing to do on submit. The translator, wizard state,
 * wizard and display controller are injected through setters and must be set before the first
 * createComponent call, because that call builds the panel once and hands them over. Later calls
 * reuse the same panel and only refresh it. A main method shows the tab alone in a frame with a
 * small in-memory translation set.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import com.nexes.wizard.Wizard;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.i18n.Translator;

import org.springframework.core.io.ByteArrayResource;

@SuppressWarnings("rawtypes")
public class GDPRTab extends AbstractSettingsTab {

	public static final String TITLE_KEY = "tab.gdpr.title";
	public static final String TOOLTIP_KEY = "tab.gdpr.tooltip";

	private Wizard wizard;
	private WizardState wizardState;
	private ITranslator translator;
	private GDPRPanel panel;
	private DisplayController guiController;

	public GDPRTab()
	{
		super();
	}

	@Override
	public String getTitleKey() {
		return TITLE_KEY;
	}

	@Override
	public String getTooltipKey() {
		return TOOLTIP_KEY;
	}

	/**
	 * The tab has no submit action, which matches onSubmit doing nothing.
	 */
	@Override
	public boolean isSubmitButtonEnabled() {
		return false;
	}

	@Override
	public JComponent createComponent(Properties userProperties) {

		// The panel is built lazily on the first call and kept, so setter calls made after that no
		// longer reach it.
		if (panel == null) {
			panel = new GDPRPanel(translator);
			panel.setWizardState(wizardState);
			panel.setWizard(wizard);
			panel.setGuiController(guiController);
		}

		// Runs on every call, including the first, so the panel reflects the current state each
		// time the component is requested.
		panel.updateModelAndView();

		return panel;
	}

	@Override
	public List<String> validate() {
		return null;
	}

	@Override
	public void onSubmit(Properties userProperties) {
		// no-op
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	public void setWizard(Wizard wizard) {
		this.wizard = wizard;
	}

	public void setGuiController(DisplayController guiController) {
		this.guiController = guiController;
	}

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setTitle("Test GDPR tab");
				frame.setSize(800, 600);

				Translator translator = new Translator();
				// Entries are separated by real newlines, while the escaped backslash-n inside the
				// last value stays as two literal characters in the text.
				String example =
						"tab.gdpr.field.label.1=Koppelnummer"+
						"\ntab.gdpr.field.tooltip.1=Identificatie van de persoon zoals gebruikt in de AKWA extractie"+
						"\ntab.gdpr.field.placeholder.1=P12345678"+
						"\ntab.gdpr.introduction=<html><body style='font-weight: normal;'>Verstuur een verzoek om <u>inzage</u> of <u>correctie</u></body></html>"+
						"\ntab.gdpr.field.4.defaultText=Aard verzoek:\\n\\n* Hier beslist geen persoongegevens invoeren.\n";
				ByteArrayResource translations = new ByteArrayResource(example.getBytes());

				translator.setTranslationsResource(translations);
				try {
					translator.initializeTranslations();
				} catch (IOException e) {}

				GDPRTab tab = new GDPRTab();
				tab.setWizardState(new WizardState());
				tab.setTranslator(translator);

				// createComponent never reads its argument, so null is enough here.
				frame.setContentPane(tab.createComponent(null));

				frame.setVisible(true);
			}
		});
	}
}
