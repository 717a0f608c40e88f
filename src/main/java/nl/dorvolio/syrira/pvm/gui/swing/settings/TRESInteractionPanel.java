/*
 * Provides a Swing panel where the user pastes text, optionally enters credentials, and sends the
 * text to TRES for encryption or decryption. The inner Controller handles the button and checkbox
 * events and writes form values into the shared TRESInteractionModel. The network work runs in a
 * SwingWorker, away from the event thread. When the worker finishes, its done() calls
 * updateModelAndView, which copies the model back into the components and re-enables the controls.
 * The model's isEncrypted flag decides which direction is taken.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.services.tres.TresEncryptionService;
import nl.dorvolio.syrira.pvm.services.tres.TresRecordContextFactory;
import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds the widgets; state that must outlive a click lives in the model, and behaviour lives in
 * Controller.
 */
public class TRESInteractionPanel extends JPanel {

	private static final long serialVersionUID = 2L;

	private static final Logger LOG = Logger.getLogger(TRESInteractionPanel.class);

	/**
	 * May be null, in which case every getText call returns its default text.
	 */
	private ITranslator translator;

	/**
	 * Shared between the event thread and the worker thread: the worker writes results here, and
	 * updateModelAndView reads them back on the event thread.
	 */
	private TRESInteractionModel model = new TRESInteractionModel();
	private Controller controller = new Controller();

	private JButton go;

	private JLabel responseLine;

	private JTextArea data;

	/**
	 * Passed to both TresRecordContextFactory (decrypt) and TresEncryptionService (encrypt).
	 */
	private HttpProxyClient httpClientFactory;

	private JTextField username, project, domain;
	private JPasswordField password;
	private JTextField serverUrl;
	private JCheckBox salted, withSI;

	/**
	 * The second row, holding project, domain and URL, toggled by detailsControl.
	 */
	private JComponent details;

	private JButton detailsControl;

	private JLabel serverUrlLabel;

	/**
	 * Builds every component at once; the status line reads "Initializing..." until the first
	 * updateModelAndView call.
	 */
	public TRESInteractionPanel(ITranslator translator, HttpProxyClient httpClientFactory) {
		this.translator = translator;
		this.httpClientFactory = httpClientFactory;
		createUI();
	}

	private void createUI() {

		final JPanel form = new JPanel();
		form.setLayout(new BorderLayout());
		JPanel buttonBar = new JPanel();
		form.add(buttonBar, BorderLayout.SOUTH);
		go = new JButton(getText("tab.tres.button.text", "TRES"));
		go.setToolTipText(getText("tab.tres.button.tooltip.text", "Take the input to TRES for encryption or decryption"));
		go.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.clickGo();
			}
		});
		responseLine = new JLabel(getText("tab.tres.response.initializing", "Initializing..."));
		buttonBar.setLayout(new BorderLayout());
		buttonBar.add(responseLine, BorderLayout.CENTER);
		buttonBar.add(go, BorderLayout.EAST);

		data = new JTextArea();
		JScrollPane scroll = new JScrollPane(data);
		scroll.setPreferredSize(new Dimension(450, 230));
		form.add(scroll);

		username = new JTextField(15);
		password = new JPasswordField(8);
		salted = new JCheckBox();
		withSI = new JCheckBox();
		project = new JTextField(16);
		serverUrl = new JTextField(18);
		domain = new JTextField(16);
		// Read-only because their text is copied from the model on each view update, so edits
		// would be overwritten.
		project.setEditable(false);
		serverUrl.setEditable(false);
		domain.setEditable(false);

		JPanel credentialsPlusButton = new JPanel();
		credentialsPlusButton.setLayout(new BorderLayout());
		JPanel credentialsPanel = new JPanel();
		credentialsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		credentialsPanel.add(Box.createHorizontalStrut(15));
		JLabel label = new JLabel(getText("tab.tres.username.label", "user:"));
		label.setLabelFor(username);
		credentialsPanel.add(label);
		credentialsPanel.add(username);

		label = new JLabel(getText("tab.tres.password.label", "password:"));
		credentialsPanel.add(label);
		label.setLabelFor(credentialsPanel.add(password));

		label = new JLabel(getText("tab.tres.salted.label", "salted:"));
		credentialsPanel.add(label);
		label.setLabelFor(credentialsPanel.add(salted));

		label = new JLabel(getText("tab.tres.withSI.label", "search image:"));
		credentialsPanel.add(label);
		label.setLabelFor(credentialsPanel.add(withSI));

		withSI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.synchronizeSaltAndSI(withSI);
			}
		});
		salted.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.synchronizeSaltAndSI(salted);
			}
		});

		detailsControl = new JButton(getText("tab.tres.credentials.details.more", "show details"));
		detailsControl.setToolTipText(getText("tab.tres.credentials.details.tooltip", "show or hide project, url and domain"));
		detailsControl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getModel().isShowingDetails()) {
					controller.lessDetails();
				} else {
					controller.showDetails();
				}
			}
		});
		// Clearing background, border and fill leaves only the button's text visible.
		detailsControl.setBackground(null);
		detailsControl.setOpaque(false);
		detailsControl.setBorderPainted(false);
		detailsControl.setContentAreaFilled(false);

		credentialsPlusButton.add(credentialsPanel, BorderLayout.CENTER);
		credentialsPlusButton.add(detailsControl, BorderLayout.EAST);

		// second line
		JPanel projectPanel = new JPanel();
		projectPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		projectPanel.add(Box.createHorizontalStrut(15));

		label = new JLabel(getText("tab.tres.project.label", "project:"));
		projectPanel.add(label);
		label.setLabelFor(projectPanel.add(project));
		projectPanel.add(project);

		label = new JLabel(getText("tab.tres.domain.label", "domain:"));
		projectPanel.add(label);
		label.setLabelFor(projectPanel.add(domain));
		projectPanel.add(domain);

		serverUrlLabel = new JLabel("");
		projectPanel.add(serverUrlLabel);
		serverUrlLabel.setLabelFor(projectPanel.add(serverUrl));
		projectPanel.add(serverUrl);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(credentialsPlusButton, BorderLayout.PAGE_START);
		topPanel.add(projectPanel, BorderLayout.PAGE_END);
		// Starts hidden to match detailsControl's initial "show details" text.
		projectPanel.setVisible(false);
		details = projectPanel;

		// Assemble everything
		setLayout(new BorderLayout());
		add(form, BorderLayout.CENTER);
		add(topPanel, BorderLayout.NORTH);
	}

	public TRESInteractionModel getModel() {
		return this.model;
	}

	/**
	 * Treats a translation that still contains its key as untranslated. For example, if the
	 * translator returns "tab.tres.button.text" unchanged, "TRES" is used. With a null defaultText
	 * the translator's text is returned as is.
	 */
	private String getText(String key, String defaultText) {
		if (this.translator != null) {
			String text = this.translator.getText(key);
			if ((defaultText == null) || (!text.contains(key))) {
				return text;
			}
		}
		return defaultText;
	}

	/**
	 * Updates the state of GUI components to reflect the model.
	 */
	public void updateModelAndView() {
		// The translator is attached on every refresh so the response builds its texts in the
		// current language.
		TresResponse lastResponse = this.model.getLastResponse();
		lastResponse.setTranslator(this.translator);
		responseLine.setText(lastResponse.asShortText());
		responseLine.setToolTipText(lastResponse.asToolTipText());
		// The text area is overwritten only when a worker produced new data; clearing the flag
		// keeps later refreshes from discarding the user's edits.
		if (getModel().hasNewData()) {
			this.data.setText(getModel().getData());
			getModel().setNewData(false);
		}
		this.salted.setSelected(getModel().isSalted());
		this.withSI.setSelected(getModel().isWithSearchImage());
		this.project.setText(getModel().getProject());
		this.serverUrl.setText(getModel().getServerUrl());
		this.domain.setText(getModel().getDomain());
		// Undoes the disabling done in clickGo; this method is the single place controls come
		// back, whether after the worker or after an early return.
		this.go.setEnabled(true);
		this.data.setEditable(true);
		updateServerUrlLabel();
		// For a recognised production or acceptance environment the URL field is hidden, and the
		// label names the environment and shows the URL as its tooltip.
		serverUrl.setVisible(!getModel().isTRESProductionSyriRa() && !getModel().isTRESAcceptanceSyriRa());
	}

	private String updateServerUrlLabel() {
		// Cleared first so a URL tooltip from an earlier environment does not linger on the
		// generic "URL:" label.
		serverUrlLabel.setToolTipText(null);
		String text = getText("tab.tres.serverUrl.label", "URL:");
		if (this.getModel() != null) {
			if (this.getModel().isTRESProductionSyriRa()) {
				text = getText("tab.tres.serverUrl.label.tres-p", "");
				serverUrlLabel.setToolTipText(getModel().getServerUrl());
			}
			// Checked after production, so if both flags are true the acceptance text wins.
			if (this.getModel().isTRESAcceptanceSyriRa()) {
				text = getText("tab.tres.serverUrl.label.tres-a", "using: tres-a");
				serverUrlLabel.setToolTipText(getModel().getServerUrl());
			}
		}
		serverUrlLabel.setText(text);
		return text;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// / Controller
	// ///////////////////////////////////////////////////////////////////////////////////

	private class Controller {

		void showDetails() {
			detailsControl.setText(getText("tab.tres.credentials.details.less", "hide details"));
			details.setVisible(true);
			getModel().setShowingDetails(true);
		}

		void lessDetails() {
			detailsControl.setText(getText("tab.tres.credentials.details.more", "show details"));
			details.setVisible(false);
			getModel().setShowingDetails(false);
		}

		/**
		 * Keeps the two checkboxes mutually exclusive: ticking one clears the other, while
		 * unticking one leaves the other as it is.
		 */
		void synchronizeSaltAndSI(JComponent clicked) {
			if (salted == clicked && salted.isSelected() && withSI.isSelected()) {
				withSI.setSelected(false);
			}
			if (withSI == clicked && withSI.isSelected() && salted.isSelected()) {
				salted.setSelected(false);
			}
		}

		/**
		 * Disables input, copies the form into the model, then hands off to a worker; every exit
		 * path must end in updateModelAndView or the button stays disabled.
		 */
		void clickGo() {
			go.setEnabled(false);
			data.setEditable(false);
			// Stored before the empty check so the checkbox choices survive even when there is
			// nothing to send.
			getModel().setSalted(salted.isSelected());
			getModel().setWithSearchImage(withSI.isSelected());
			if ((data.getText() == null) || (data.getText().isEmpty())) {
				LOG.info("No data, returning immediately");
				updateModelAndView();
				return;
			}
			getModel().setData(data.getText());
			// Form credentials are used only when both username and password are non-empty;
			// otherwise both are nulled so the model falls back to its defaults.
			if ((username.getText().length() > 0) && (password.getPassword().length > 0)) {
				if (!validateUsernameInput()) {
					LOG.debug("invalid username, doing nothing");
					updateModelAndView();
					return;
				}
				LOG.debug("Using form username and password.");
				getModel().setUsername(username.getText());
				getModel().setPassword(password.getPassword());
			} else {
				LOG.debug("Reset username and password to null, using defaults.");
				getModel().setUsername(null);
				getModel().setPassword((char[])null);
			}
			final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

				@Override
				protected void done() {
					updateModelAndView();
				}

				@Override
				protected Void doInBackground() throws Exception {
					long start = System.currentTimeMillis();
					try {
						// Direction is chosen by the model, not by the user, based on the data
						// just stored.
						if (getModel().isEncrypted()) {
							decrypt();
						} else {
							encrypt(this);
						}
					} finally {
						long millis = System.currentTimeMillis() - start;
						LOG.info("Total time communicating with TRES: " + millis + " ms");
						getModel().setLastDuration(millis);
					}
					return null;
				}
			};
			// The format text expects one %s, which is filled with the server URL; done() later
			// replaces this message with the response.
			String message = String.format(getText("tab.tres.working", "Communicating with TRES at %s, please wait..."), getModel()
					.getServerUrl());
			responseLine.setText(message);
			LOG.info(message);
			worker.execute();
		}

		/**
		 * Checks the username field; an invalid one is reported as the last
		 * response.
		 */
		boolean validateUsernameInput() {
			// Accepts only the characters in the pattern, case-insensitively; "jdoe" passes while
			// "j doe" fails on the space and is reported through InvalidFormInput. Empty or null
			// input counts as valid.
			String input = username.getText();
			if (input != null && !input.isEmpty() && !(input.matches("(?i)[a-z0-9-_@.]+"))) {
				getModel().setLastResponse(new InvalidFormInput(username, "username.invalid"));
				return false;
			}
			return true;
		}

		/**
		 * Batching is left to TresText. There are three outcomes. Full success replaces the data
		 * and reports Ready. An exception keeps the old data and reports it. Partial failure shows
		 * the partially decrypted text and its first error; if there is no first error, the
		 * previous response stays.
		 */
		void decrypt() {
			TresRecordContextFactory factory = new TresRecordContextFactory();
			factory.setCredentials(getModel().getCredentials());
			factory.setHttpProxyClientFactory(httpClientFactory);
			TresText text = new TresText(getModel().getData());
			LOG.info("Decrypting " + text.getCount() + " TRES strings in batches of " + getModel().getBatchSize());
			if (text.decrypt(factory, getModel().getBatchSize())) {
				getModel().setData(text.toString());
				getModel().setNewData(true);
				getModel().setLastResponse(new Ready());
			} else {
				if (text.getThrown() != null) {
					LOG.info("Decryption failed.");
					getModel().setLastResponse(new RaisedException(text.getThrown()));
				} else {
					LOG.info("Decryption failed partially, first error: " + text.getFirstError());
					getModel().setData(text.toString());
					getModel().setNewData(true);
					if (text.getFirstError() != null) {
						getModel().setLastResponse(new TresError(text.getFirstError()));
					}
				}
			}
		}

		/**
		 * Updates the {@code swingWorker} with status info on background
		 * activity. Currently a no-op.
		 * 
		 * @param progress
		 *            number between 0 and 1
		 * @param swingWorker
		 */
		private void backgroundProgress(float progress, final SwingWorker<?, ?> swingWorker) {
		}

		/**
		 * Encrypts one line per entry, keyed by the line's index as a string, and sends the lines
		 * in batches whose total character length reaches the batch size. One probe key then
		 * decides whether the whole run succeeded.
		 */
		void encrypt(SwingWorker<?, ?> swingWorker) {
			TresEncryptionService tres = new TresEncryptionService();
			tres.setHttpClientFactory(httpClientFactory);
			tres.setCredentials(getModel().getCredentials());
			boolean salted = getModel().isSalted();
			boolean withSearchImage = getModel().isWithSearchImage();
			/**
			 * Combining search image with salting is not supported.
			 */
			if (withSearchImage) {
				salted = false;
			}
			// Splits on any line break; String.split drops trailing empty lines, so lineCount can
			// be smaller than the number of visible lines.
			String[] lines = getModel().getData().split("\\R");
			final int lineCount = lines.length;
			LOG.info("Encrypting " + lineCount + " lines of data with TRES with batcheSize " + getModel().getBatchSize());
			try {
				Map<String, String> out = new LinkedHashMap<String, String>(lineCount);
				int batchSize, batchStart = 0;
				String nonBlankKey = null;
				while (batchStart < lineCount) {
					batchSize = 0;
					Map<String, String> batch = new LinkedHashMap<String, String>();
					// The limit is checked before each line is added, so a batch can overshoot by
					// one line. With a limit of 10 and lines "abc", "", "defghij", the batch holds
					// 3+7=10 characters and the next batch starts after "defghij"; the blank line
					// adds nothing.
					for (int i = batchStart; i < lineCount && batchSize < getModel().getBatchSize(); i++, batchStart++) {
						String s = lines[i];
						// Releases each input line once it has been copied into a map.
						lines[i] = null;
						if (StringUtils.isBlank(s)) {
							// Blank lines go straight to the output and are never sent to TRES.
							out.put(String.valueOf(i), s);
						} else {
							// The first non-blank index serves as the probe of the overall result
							// unless a failing key replaces it below.
							if (nonBlankKey == null) {
								nonBlankKey = String.valueOf(i); // keep a key
							}
							batch.put(String.valueOf(i), s);
							batchSize += s.length();
							// Checked after the line is queued; throwing aborts the whole run, the
							// catch below reports it, and the model data is left unchanged.
							if (s.contains("#")) {
								throw new IllegalArgumentException("Conflicting '#' in input");
							} else if (s.contains("<") || s.contains(">")) {
								throw new IllegalArgumentException("Line " + i + " contains illegal '<' or '>'");
							}
						}
					}
					// Reassembly below looks up results by line index, so the returned keys must
					// be the same index strings that were sent.
					Map<String, String> encrypted = tres.encrypt(batch, salted, withSearchImage);
					out.putAll(encrypted);
					for (Map.Entry<String, String> entry : encrypted.entrySet()) {
						// Any value not starting with "3::" counts as a failure; the last failing
						// key seen becomes the probe.
						if (!entry.getValue().startsWith("3::")) {
							nonBlankKey = entry.getKey(); // remember a failed key
						}
					}
					LOG.debug("Batch up to line  " + batchStart + " having size " + batchSize + " done.");
					// progress bar
					backgroundProgress((float)batchStart / lineCount, swingWorker);
				}
				// Input made only of blank lines leaves nonBlankKey null and ends here with an
				// exception.
				if (out.isEmpty() || nonBlankKey == null || !out.containsKey(nonBlankKey)) {
					throw new RuntimeException("No response from TRES server");
				}
				String encrypted = out.get(nonBlankKey);
				// Lines are rejoined in original index order with "\n", whatever line breaks the
				// input used.
				if (encrypted.startsWith("3::")) { // all is ok
					List<String> result = new LinkedList<String>();
					for (int i = 0; i < lineCount; i++) {
						result.add(out.remove(String.valueOf(i)));
					}
					getModel().setData(StringUtils.join(result, "\n"));
					getModel().setNewData(true);
					getModel().setLastResponse(new Ready());
				} else {
					// On failure no partial result is shown; only the probe's error text is parsed
					// into a TresError.
					LOG.debug("Failed to encrypt [" + nonBlankKey + "]: " + encrypted);
					getModel().setLastResponse(new TresError(encrypted));
				}
			} catch (Exception e) {
				// Any failure, including the '#', '<' and '>' checks, leaves the data unchanged
				// and shows the exception as the response.
				getModel().setLastResponse(new RaisedException(e));
				LOG.info("Exception in encrypt", e);
			}
		}
	}
}
