/*
 * Builds a form row from a model: a translated label of fixed width and a text or password field.
 * The field is wrapped in a layer that paints a grey placeholder while it is empty. Validation
 * runs the model's validators in order until one returns a message. That message is kept in a
 * volatile field for readers on any thread, and the change is always fired as a property event on
 * the event thread.
 */
package nl.dorvolio.syrira.pvm.gui.swing.labeledinput;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.LayerUI;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.certificate.ModelType;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;

import org.apache.log4j.Logger;

/**
 * A label and a text field described by a {@link Model}. {@link #isInputValid()} runs the model's validators on the
 * text (also off the event thread) and fires "lastValidationResult" on the event thread.
 */
public class JLabeledInput extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(JLabeledInput.class);

	private final Model model;
	private final ITranslator translator;
	private final JTextField input;
	private volatile String validationMessage;

	public JLabeledInput(Model model, ITranslator translator, int labelWidth) {
		super(new GridBagLayout());
		this.model = model;
		this.translator = translator;
		// Without a translation, the label falls back to the field name; the tooltip and
		// placeholder fall back to null, meaning none.
		JLabel label = new JLabel(text(model.getLabelText(), model.getFieldName()));
		label.setPreferredSize(new Dimension(labelWidth, label.getPreferredSize().height));
		input = model.getType() == ModelType.PASSWORD ? new JPasswordField(model.getColumns()) : new JTextField(model.getColumns());
		input.setToolTipText(text(model.getTooltip(), null));
		label.setLabelFor(input);
		final String placeholder = text(model.getPlaceholder(), null);
		GridBagConstraints c = new GridBagConstraints();
		add(label, c);
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 0);
		add(new JLayer<JComponent>(input, new LayerUI<JComponent>() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paint(Graphics g, JComponent c) {
				super.paint(g, c);
				// The placeholder is drawn over the painted field only while the document is
				// empty. It is placed at the inner left edge and one font ascent below the top
				// inset, where typed text would appear.
				if (placeholder != null && input.getDocument().getLength() == 0) {
					Insets in = input.getInsets();
					g.setColor(Color.GRAY);
					g.setFont(input.getFont());
					g.drawString(placeholder, in.left, in.top + g.getFontMetrics().getAscent());
				}
			}
		}), c);
	}

	/**
	 * Returns a translation only when the key, the translator and an entry for the key all exist,
	 * so the translator's missing-key text is never shown.
	 */
	private String text(String key, String fallback) {
		if (key != null && translator != null && translator.isTranslationAvailable(key)) {
			return translator.getText(key);
		}
		return fallback;
	}

	public void addDocumentListenerToInput(DocumentListener listener) {
		input.getDocument().addDocumentListener(listener);
	}

	public String getText() {
		return input.getText();
	}

	/** @return the first validation failure of the last check, null when valid */
	public String getValidationMessage() {
		return validationMessage;
	}

	/**
	 * Runs the validators in order; a validator that cannot decide counts as a failure with its message.
	 */
	public boolean isInputValid() {
		String text = getText();
		String message = null;
		// With no validators, the loop does nothing and the input counts as valid.
		for (TextValidator validator : model.getValidators()) {
			try {
				message = validator.validate(text);
			} catch (TextValidatorException e) {
				LOG.info("Validation of " + model.getFieldName() + " undecided", e);
				// The exception message becomes the failure text. A null message leaves the result
				// null, so the loop moves on to the next validator.
				message = e.getMessage();
			}
			if (message != null) {
				break;
			}
		}
		// Old and new values are captured before the event is scheduled, because a later call may
		// change the field before a queued event runs.
		final String old = validationMessage;
		final String now = message;
		validationMessage = message;
		Runnable fire = new Runnable() {
			@Override
			public void run() {
				firePropertyChange("lastValidationResult", old, now);
			}
		};
		// On the event thread the event fires at once; from any other thread it is queued.
		// Listeners therefore always run on the event thread, but they may run after this method
		// has returned.
		if (SwingUtilities.isEventDispatchThread()) {
			fire.run();
		} else {
			SwingUtilities.invokeLater(fire);
		}
		return message == null;
	}
}
