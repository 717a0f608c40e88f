/*
 * Checks MediqCryptor, from its command line and from its Swing panel, on a folder holding
 * hospital.cer, mediq.p12 and inclusielijst.xml. The result is expected to be exactly one
 * mediq-*.bin. The hospital key must decrypt it back to the exact list bytes, and its signer must
 * be the mediq certificate.
 */
package nl.syrira.pvm.xml.route.mediq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import nl.syrira.core.crypto.impl.CmsSecuredInputStream;
import nl.syrira.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.syrira.core.crypto.impl.KeytoolP12;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediqCryptorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cliEncryptsTheFolderForEachCertificateAndNamesWhatIsMissing() throws Exception {
		File dir = folder();
		// The second argument is the password that both runs use.
		MediqCryptor.main(new String[] { dir.getPath(), "secret" });
		File[] bins = dir.listFiles((d, n) -> n.startsWith("mediq-") && n.endsWith(".bin"));
		assertEquals(1, bins.length);
		CmsSecuredInputStream in = new CmsSecuredInputStreamFactory().openStream(new FileInputStream(bins[0]),
				KeytoolP12.get("hospital"));
		assertArrayEquals(Files.readAllBytes(new File(dir, "inclusielijst.xml").toPath()), IOUtils.toByteArray(in));
		assertEquals(KeytoolP12.get("mediq").getCertificate(), in.findSigner());
		try {
			// A folder without the three files must fail at construction, naming each missing file
			// kind.
			new MediqCryptor(tmp.newFolder().getPath());
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("Missing required files: .xml .p12 .cer", e.getMessage());
		}
	}

	@Test
	public void panelAsksForThePasswordThenEncrypts() throws Exception {
		MediqCryptorPanel panel = new MediqCryptorPanel(folder().getPath());
		List<Component> all = components(panel, new ArrayList<Component>());
		// Controls are found by text: the encrypt button by its label prefix and the status label
		// by its initial "Ready." text.
		JButton encrypt = (JButton) all.stream().filter(c -> c instanceof JButton
				&& ((JButton) c).getText().startsWith("Versleutel")).findFirst().get();
		JLabel status = (JLabel) all.stream().filter(c -> c instanceof JLabel
				&& "Ready.".equals(((JLabel) c).getText())).findFirst().get();
		// Clicking before a password is entered must only put a warning in the status text.
		encrypt.doClick(0);
		assertTrue(status.getText(), status.getText().contains("Wachtwoord ontbreekt!"));
		// Every password field gets the password, since the panel's fields are not told apart
		// here.
		all.stream().filter(c -> c instanceof JPasswordField).forEach(c -> ((JPasswordField) c).setText("secret"));
		encrypt.doClick(0);
		assertTrue(panel.getLastOutput().length() > 0);
		// The status names the file that was written.
		assertEquals("Resultaat weggeschreven als " + panel.getLastOutput().getPath(), status.getText());
	}

	private File folder() throws Exception {
		File dir = tmp.newFolder();
		KeytoolP12.get("hospital");
		KeytoolP12.get("mediq");
		FileUtils.copyFileToDirectory(KeytoolP12.file("hospital.cer"), dir);
		FileUtils.copyFileToDirectory(KeytoolP12.file("mediq.p12"), dir);
		FileUtils.copyFileToDirectory(new File("src/test/resources/mediq/inclusielijst.xml"), dir);
		return dir;
	}

	/**
	 * Walks the tree depth-first, adding each component before its children, and returns the same
	 * list it was given.
	 */
	private List<Component> components(Container parent, List<Component> all) {
		for (Component c : parent.getComponents()) {
			all.add(c);
			if (c instanceof Container) {
				components((Container) c, all);
			}
		}
		return all;
	}
}
