/*
 * Checks three things: that GDPRTab enables its send button and fills its message pane from field
 * validation, how the required and regexp text validators judge text, and that PVMInputXMLFile
 * writes a request that parses as XML. All Swing work runs inside invokeAndWait, so components are
 * built and changed on the event dispatch thread. Components are found by walking the panel and
 * matching exact classes, so the test depends on the panel's layout order.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.dorvolio.syrira.pvm.core.AppInfo;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RegexpTextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RequiredTextValidator;
import nl.syrira.pvm.gdpr.PVMInputXMLFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GDPRTabTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sendIsEnabledOnlyWhenEveryFieldIsValid() throws Exception {
		// invokeAndWait wraps anything the lambda throws in an InvocationTargetException, so a
		// failed assertion inside it still fails the test.
		SwingUtilities.invokeAndWait(() -> {
			GDPRTab tab = new GDPRTab();
			tab.setTranslator(new Translator());
			tab.setWizardState(new WizardState());
			Container panel = tab.createComponent(null);
			List<Component> found = new ArrayList<Component>();
			collect(panel, found);
			// The indexes follow the depth-first order of collect; the text field at index 1 is
			// not used here.
			JTextField koppelnummer = (JTextField) found.get(0), agb = (JTextField) found.get(2);
			JTextPane message = (JTextPane) found.get(3);
			JButton send = (JButton) found.get(4);
			assertFalse(send.isEnabled());
			// The pane shows the first rule that fails, in field order: koppelnummer is required,
			// then needs at least 4 characters, then AGB is required, then needs 6 to 9 digits.
			// The 10 digits in 1234567890 fail that last rule, and 9 digits clear the message and
			// enable send.
			assertEquals("Koppelnummer is verplicht", message.getText());
			koppelnummer.setText("P1");
			assertEquals("Koppelnummer bestaat uit minstens 4 letters of cijfers", message.getText());
			koppelnummer.setText("P12345");
			assertEquals("AGB-code is verplicht", message.getText());
			agb.setText("1234567890");
			assertEquals("AGB-code bestaat uit 6 tot 9 cijfers", message.getText());
			assertFalse(send.isEnabled());
			agb.setText("123456789");
			assertTrue(send.isEnabled());
			assertEquals("", message.getText());
		});
	}

	/**
	 * Matching uses the exact class, so a subclass such as JPasswordField is not collected but is
	 * walked like any other container.
	 */
	private static void collect(Container c, List<Component> found) {
		for (Component child : c.getComponents()) {
			if (child.getClass() == JTextField.class || child.getClass() == JTextPane.class || child.getClass() == JButton.class) {
				found.add(child);
			} else if (child instanceof Container) {
				collect((Container) child, found);
			}
		}
	}

	@Test
	public void validatorsRejectBlankOrPartlyMatchingText() throws Exception {
		TextValidator required = new RequiredTextValidator(), regexp = new RegexpTextValidator();
		required.setErrorMessage("req");
		regexp.setParameter("[0-9]{6,9}");
		regexp.setErrorMessage("re");
		// A single space counts as blank for the required check, and a123456 fails the regexp
		// because the whole text must match, not just part of it.
		assertEquals("req", required.validate(" "));
		assertNull(required.validate("x"));
		assertEquals("re", regexp.validate("a123456"));
		assertNull(regexp.validate("123456"));
	}

	@Test
	public void requestFileIsWellFormedPvmInput() throws Exception {
		// The angle brackets and ampersand must be escaped in the written file, otherwise parsing
		// fails; the DOM must give back the original text and attribute value.
		File file = new PVMInputXMLFile().setAppInfo(new AppInfo()).setDirectory(tmp.getRoot().getPath())
				.addSourceValue("koppelnummer", "P1234").textUnderData("inzage <graag>").addAttribute("za", "A&B").asFile();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		assertEquals("SyriRa", doc.getDocumentElement().getTagName());
		Element rights = (Element) doc.getElementsByTagName("GDPRRights").item(0);
		assertEquals("A&B", rights.getAttribute("za"));
		assertEquals("inzage <graag>", rights.getTextContent());
	}
}
