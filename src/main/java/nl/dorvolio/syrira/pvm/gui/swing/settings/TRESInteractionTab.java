/*
 * Exposes the TRES panel as a settings tab with nothing to submit. Credentials and server details
 * are injected through setters and passed to the panel's model once, on the first createComponent
 * call. Each later call only refreshes the view. main builds a standalone frame around the tab.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.syrira.core.util.http.HttpProxyClient;

public class TRESInteractionTab extends AbstractSettingsTab {

	public static final String TITLE_KEY = "tab.tres.title";
	public static final String TOOLTIP_KEY = "tab.tres.tooltip";

	private ITranslator translator;
	private TRESInteractionPanel panel;
	private HttpProxyClient httpClientFactory;

	/**
	 * Read only when the panel is first created, so calling a setter afterwards does not reach the
	 * panel.
	 */
	private String username;
	private String password;
	private String serverUrl;
	private String server;
	private String project;

	@Override
	public String getTitleKey() {
		return TITLE_KEY;
	}

	public String getTooltipKey() {
		return TOOLTIP_KEY;
	}

	/**
	 * Nothing is saved from this tab, so no submit button is shown.
	 */
	@Override
	public boolean isSubmitButtonEnabled() {
		return false;
	}

	@Override
	public JComponent createComponent(Properties userProperties) {
		// Created once; later calls reuse the panel, which keeps the text and the last response
		// across tab switches.
		if (panel == null) {
			panel = new TRESInteractionPanel(translator, httpClientFactory);
			panel.getModel().createCredentials(username, password, project,
					server, serverUrl);
		}
		panel.updateModelAndView();
		return panel;
	}

	@Override
	public List<String> validate() {
		// Returns null rather than an empty list of errors.
		return null;
	}

	@Override
	public void onSubmit(Properties userProperties) {
	}

	@Override
	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setHttpClientFactory(HttpProxyClient httpProxyClientFactory) {
		this.httpClientFactory = httpProxyClientFactory;
	}

	/**
	 * Created to test this tab in isolation.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				PasswordDecryptingPropertyPlaceholderConfigurer converter = new PasswordDecryptingPropertyPlaceholderConfigurer();
				String prefix = "encrypted:";
				converter
						.setExpectedCryptedKeys(Collections.singletonList("passwd"));
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setTitle("Test TRES tab");
				frame.setSize(800, 600);
				TRESInteractionTab interactionTab = new TRESInteractionTab();
				interactionTab.setHttpClientFactory(new HttpProxyClient());
				interactionTab
						.setServerUrl("https://encryption-test.example/");
				interactionTab.setServer("customer.example");
				interactionTab.setProject("Sample Interface Project");
				interactionTab.setUsername("demo-user");
				interactionTab.setPassword(converter.convert("passwd",
						prefix
						+ "<ENCRYPTED_PASSWORD>"));
				// Passing null properties works because createComponent does not read them.
				frame.setContentPane(interactionTab.createComponent(null));
				frame.setVisible(true);
			}
		});
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// / Injection points
	// ////////////////////////////////////////////////////////////////////////////////////

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

}
