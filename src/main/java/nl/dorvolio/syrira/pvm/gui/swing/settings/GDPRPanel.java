/*
 * Builds a form for a GDPR rights request and turns the filled-in form into an XML input file for
 * the wizard's processing screen. The constructor sets up field models with their validators
 * before the UI, because the UI looks the models up by field name. Each input reports text edits
 * to a listener that enables the send button only when every input is valid and a wizard state is
 * set, and reports validation changes to a listener that shows one translated message. On send,
 * the XML file is written, stored as the wizard state's selected file, and the wizard is switched
 * to the file-processing panel. The `inputs` list is shared by these steps, and `createFile`
 * depends on its order.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import com.nexes.wizard.Wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RegexpTextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RequiredTextValidator;
import nl.syrira.pvm.gdpr.PVMInputXMLFile;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * `setWizardState` must be called before the send button can be used: `createFile` reads the app
 * info from `wizardState`, and `updateStateSendButton` keeps the button disabled while it is null.
 */
public class GDPRPanel extends JPanel {
    private static final long serialVersionUID = 2L;
    private static final Logger LOG = Logger.getLogger(GDPRPanel.class);

    private static final int LABEL_WIDTH = 100;
    /**
     * These names must match the `fieldName` values set in `initializeModels`, because `findModel`
     * looks models up by exact string equality.
     */
    private static final String FIELD_KOPPELNUMMER = "koppelnummer";
    private static final String FIELD_AGB = "AGB";
    private static final String FIELD_ZORGAANBIEDER = "ZA";

    private ITranslator translator;
    private WizardState wizardState;
    private Wizard wizard;
    private List<Model> models = new ArrayList<>();
    private DisplayController guiController;
    /**
     * Filled in creation order (koppelnummer, ZA, AGB); `createFile` reads the values by index 0,
     * 1 and 2, so reordering the `addJLabeledInput` calls changes which value goes into which XML
     * field.
     */
    private List<JLabeledInput> inputs = new ArrayList<>();
    private JButton sendButton;
    private JTextPane validationMessage;
    private JTextArea information;

    /**
     * `initializeModels` must run first, otherwise `findModel` in `createUI` finds nothing and the
     * inputs get null models.
     */
    public GDPRPanel(ITranslator translator) {
        this.translator = translator;
        initializeModels();
        createUI();
    }

    private void createUI() {
        // Form setup
        JPanel form = new JPanel();
        form.setLayout(new GridLayout(1, 2));
        JPanel left = new JPanel(new GridBagLayout());
        // Six rows hold the two inputs, one glue filler, the validation message and the button
        // panel, which leaves one row empty.
        JPanel right = new JPanel(new GridLayout(6, 1));
        form.add(left);
        form.add(right);

        validationMessage = createValidationMessageLabel();

        // Listeners
        LastValidationResultListener lastValidationResultListener = new LastValidationResultListener();
        SendButtonListener sendButtonListener = new SendButtonListener();

        // Create Button before creating inputs, so Button is created, before any listener could possibly fire. Otherwise
        // we would get NullPointerExceptions in the SendButtonListener...
        sendButton = new JButton(getText("tab.gdpr.button.text", "Submit"));
        sendButton.setToolTipText(getText("tab.gdpr.button.tooltip.text", "Create GDPR rights request and send it"));
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // `createFile` returns null when writing fails, so this branch also covers a
                // failed write.
                File requestXml = createFile();
                if (requestXml != null && requestXml.exists()) {
                    wizardState.setSelectedFile(requestXml);

                    // Hides the window that contains this panel; the wizard switch is queued with
                    // `invokeLater` so it runs after this event has finished.
                    SwingUtilities.windowForComponent(GDPRPanel.this).setVisible(false);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            GDPRPanel.this.activateScreen2();
                        }
                    });
                } else {
                    LOG.info("No file, so not going anywhere...");
                }
            }
        });

        // Left: Koppelnummer
        int inputsOnRightPanel = 2;
        // A null panel means the input is not added here; it is placed into the left panel with
        // GridBag constraints further down, but it is still registered first in `inputs`, so it is
        // index 0.
        JLabeledInput koppelnummer = addJLabeledInput(null, findModel(FIELD_KOPPELNUMMER),
                                                      sendButtonListener, lastValidationResultListener);
        // Right: ZA + AGB
        addJLabeledInput(right, findModel(FIELD_ZORGAANBIEDER), sendButtonListener, lastValidationResultListener);
        addJLabeledInput(right, findModel(FIELD_AGB), sendButtonListener, lastValidationResultListener);

        //Information / toelichting
        information = new JTextArea();
        JScrollPane scroll = new JScrollPane(information);
        scroll.setPreferredSize(new Dimension(280, 200));
        scroll.setMaximumSize(new Dimension(300, 230));
        JLabel infoLabel = new JLabel(getText("tab.gdpr.field.4.label", "Toelichting"));
        infoLabel.setLabelFor(information);
        infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.add(infoLabel);
        infoPanel.add(scroll);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 0.1;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        // The koppelnummer row takes little vertical weight, so most of the left column's extra
        // height goes to the explanation panel below it.
        left.add(koppelnummer, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridheight = 4;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.ABOVE_BASELINE_LEADING;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 5, 2, 0);

        left.add(infoPanel, gbc);


        // Pads the right column up to three input slots; with two inputs this adds exactly one
        // glue component.
        for (int glue = 0; glue < 3-inputsOnRightPanel ; glue++) {
            right.add(Box.createGlue());
        }
        right.add(validationMessage);
        right.add(createButtonPanel(sendButton));

        // Combine Top and Form
        setLayout(new BorderLayout());
        add(form, BorderLayout.CENTER);

        // Introduction
        if (translator.isTranslationAvailable("tab.gdpr.introduction")) {
            JComponent intro = createIntroduction(translator.getText("tab.gdpr.introduction"));
            add(intro, BorderLayout.NORTH);
        } else {
            LOG.info("No introduction text available, add tab.gdpr.introduction if desired.");
        }
    }

    /**
     * Linear search over the three models; returns null when no model has that field name.
     */
    private Model findModel(String fieldName) {
        for (Model m : models) {
            if (m.getFieldName().equals(fieldName)) {
                return m;
            }
        }

        return null;
    }

    private void initializeModels() {
        Model model = new Model();

        model.setColumns(15);
        model.setFieldName(FIELD_KOPPELNUMMER);
        model.setLabelText("tab.gdpr.field.label.1");
        model.setTooltip("tab.gdpr.field.tooltip.1");
        model.setPlaceholder("tab.gdpr.field.placeholder.1");

        TextValidator validator = new RequiredTextValidator();
        validator.setErrorMessage("tab.gdpr.koppelnummer.verplicht");
        model.addValidator(validator);

        validator = new RegexpTextValidator();
        // `(?i)` makes the match case-insensitive, and `{4,}` requires at least four letters or
        // digits.
        validator.setParameter("(?i)[a-z0-9]{4,}");
        validator.setErrorMessage("tab.gdpr.koppelnummer.patroon");
        model.addValidator(validator);

        models.add(model);

        model = new Model();
        model.setColumns(15);
        model.setFieldName(FIELD_AGB);
        model.setLabelText("tab.gdpr.field.label.2");
        model.setTooltip("tab.gdpr.field.tooltip.2");
        model.setPlaceholder("tab.gdpr.field.placeholder.2");

        validator = new RequiredTextValidator();
        validator.setErrorMessage("tab.gdpr.agb.verplicht");
        model.addValidator(validator);

        validator = new RegexpTextValidator();
        // The pattern can be replaced through the translation key; without a translation it
        // defaults to 6 to 9 digits.
        validator.setParameter(getText("tab.gdpr.agb.regex", "[0-9]{6,9}"));
        validator.setErrorMessage("tab.gdpr.agb.patroon");
        model.addValidator(validator);

        models.add(model);

        model = new Model();
        model.setColumns(15);
        model.setFieldName(FIELD_ZORGAANBIEDER);
        model.setLabelText("tab.gdpr.field.label.3");
        model.setTooltip("tab.gdpr.field.tooltip.3");
        model.setPlaceholder("tab.gdpr.field.placeholder.3");

        // ZA has no required validator, so an empty value is accepted as long as it matches this
        // pattern, which by default allows up to 255 characters.
        validator = new RegexpTextValidator();
        validator.setParameter(getText("tab.gdpr.zorgaanbieder.regex", ".{0,255}"));
        validator.setErrorMessage("tab.gdpr.zorgaanbieder.patroon");
        model.addValidator(validator);

        models.add(model);
    }

    private Component createButtonPanel(JButton button) {
        FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
        JPanel panel = new JPanel(layout);
        panel.add(Box.createVerticalStrut(40));

        panel.add(button);

        return panel;
    }

    /**
     * Check validity of input on meaningful changes.
     */
    private void updateStateSendButton() {
        // Starts false when no wizard state is set, so the button stays disabled until
        // `setWizardState` has been called. Because of `&&`, inputs after the first invalid one
        // are not checked.
        boolean allValid = wizardState != null;
        for (JLabeledInput input : inputs) {
            allValid = allValid && input.isInputValid();
        }
        sendButton.setEnabled(allValid);
    }

    private JComponent createIntroduction(String text) {
        return new JLabel(text);
    }

    private JTextPane createValidationMessageLabel() {
        StyledDocument document = new DefaultStyledDocument();
        // Centers the paragraph alignment of the document's default style, so the message is shown
        // centered.
        Style style = document.getStyle("default");
        StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
        JTextPane label = new JTextPane(document);
        label.setEditable(false);
        // Takes this panel's font and background so the read-only text pane looks like a label.
        label.setFont(getFont());
        label.setBackground(getBackground());
        return label;
    }

    private JLabeledInput addJLabeledInput(JPanel panel, Model model, SendButtonListener sendButtonlistener, LastValidationResultListener lastValidationResultListener) {
        JLabeledInput input = createInput(model, sendButtonlistener);
        // Reacts only to changes of the `lastValidationResult` property, not to every property
        // change.
        input.addPropertyChangeListener("lastValidationResult", lastValidationResultListener);
        if (panel != null) {
            panel.add(input);
        }
        inputs.add(input);

        return input;
    }

    private JLabeledInput createInput(Model model, SendButtonListener listener) {
        JLabeledInput input = new JLabeledInput(model, translator, LABEL_WIDTH);
        input.addDocumentListenerToInput(listener);
        return input;
    }

    private class SendButtonListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            updateStateSendButton();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateStateSendButton();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateStateSendButton();
        }
    }

    private class LastValidationResultListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Prefers the message of the input that fired the event. If that input has no message,
            // the first message of any other input is shown instead, so an error elsewhere stays
            // visible. When no input has a message, the text becomes empty.
            String msg = ((JLabeledInput)evt.getSource()).getValidationMessage();
            if (msg == null) {
                msg = findValidationMessageOfFirstInvalidInput();
            }

            String text;
            // The message is treated as a translation key; when the translator has no entry for
            // it, the raw string is shown.
            if (msg != null && translator.isTranslationAvailable(msg)) {
                text = translator.getText(msg);
            } else {
                text = ObjectUtils.defaultIfNull(msg, "");
            }

            validationMessage.setText(text);
        }

        private String findValidationMessageOfFirstInvalidInput() {
            for (JLabeledInput input : inputs) {
                if (input.getValidationMessage() != null) {
                    return input.getValidationMessage();
                }
            }
            return null;
        }
    }

    public Wizard getWizard() {
        if (wizard == null) {
            // Looked up lazily and cached. A null result is not cached, so the search runs again
            // on the next call; `setWizard` can set the wizard beforehand to skip the search.
            wizard = new WizardDetector().findWizardInComponentHierarchy(this);
        }
        return wizard;
    }

    private File createFile() {
        try {
            // Values are taken by position in `inputs`: 0 is koppelnummer, 1 is ZA and 2 is AGB.
            PVMInputXMLFile xml = new PVMInputXMLFile()
                    .setAppInfo(wizardState.getAppInfo())
                    .addSourceValue(FIELD_KOPPELNUMMER, inputs.get(0).getText())
                    .setFilenamePrefix(getText("tab.gdpr.xml.filename.prefix", "syrira_gdpr"))
                    .textUnderData(information.getText())
                    .addAttribute("za", inputs.get(1).getText())
                    .addAttribute("agb", inputs.get(2).getText());

            if (translator.isTranslationAvailable("tab.gdpr.xml.headerText")) {
                xml.includeHeaderText(translator.getText("tab.gdpr.xml.headerText"));
            }

            return xml.asFile();
        } catch (Exception e) {
            // The exception is logged and null is returned, so the send handler only logs and
            // stays on this panel.
            LOG.error("Writing GDPR request to file failed...sorry!", e);
        }
        return null;
    }

    private void activateScreen2() {
        Wizard wizard = getWizard();
        if (wizard != null) {
            wizard.setCurrentPanel("SCREEN2_FILE_PROCESSING");
        } else {
            // Used when no wizard can be found; `getSelectedFile` returns the file that the send
            // handler has just stored.
            handleScreen2ActivationError(wizardState.getSelectedFile(), guiController);

        }
    }

    private void handleScreen2ActivationError(File file, DisplayController displayController) {
        LOG.error("Wizard is null, cannot activate Screen2 to start processing " + file);
        String filename = file.getName();
        String directory = file.getParent();
        String path = file.getPath();
        // The format text, translated or default, is filled with three values in order: the file
        // name, its parent directory and its full path.
        String errorMsg = String.format(getText("tab.gdpr.screen2.error", "error %s, %s, %s"), filename, directory, path);
        // Without a display controller, the error is shown in a modal dialog with no parent
        // window.
        if (displayController == null) {
            JOptionPane.showMessageDialog(null, errorMsg, getText("tab.gdpr.screen2.error.title", "Cannot start processing"), JOptionPane.ERROR_MESSAGE);
        } else {
            displayController.showError(errorMsg);
        }
    }

    private String getText(String key, String defaultText) {
        String value;
        // Falls back to `defaultText` when there is no translator, or when the key has no
        // translation. If `defaultText` is null, the translator is asked for the key anyway; with
        // a null translator the result is null.
        if (translator == null || (defaultText != null && !translator.isTranslationAvailable(key))) {
            value = defaultText;
        } else {
            value = translator.getText(key);
        }
        return value;
    }

    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    public void setGuiController(DisplayController displayController) {
        this.guiController = displayController;
    }

    /**
     * Re-evaluates the send button, which matters after the wizard state is set, and fills in the
     * default explanation text if it is still blank.
     */
    public void updateModelAndView() {
        updateStateSendButton();
        updateInfoTextIfEmpty();
    }

    private void updateInfoTextIfEmpty() {
        // Only fills in a blank field, so text the user has already typed is never overwritten.
        if (translator != null && information != null && StringUtils.isBlank(information.getText()) && translator.isTranslationAvailable("tab.gdpr.field.4.defaultText")) {
            information.setText(translator.getText("tab.gdpr.field.4.defaultText"));
        }
    }

    public void setWizardState(WizardState wizardState) {
        this.wizardState = wizardState;
    }
}
