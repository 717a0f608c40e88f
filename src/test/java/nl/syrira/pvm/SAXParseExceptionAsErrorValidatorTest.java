/*
 * Tests SAXParseExceptionAsErrorValidator. A malformed input run from the console must end with
 * code 30 and report the fatal error 31 at 3:46. A document that declares a DTD must still pass.
 * The error's source reference must follow the translated location format, or be "-" when the
 * exception carries no location.
 */
package nl.syrira.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.ByteArrayResource;
import org.xml.sax.SAXParseException;

import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.i18n.Translator;

public class SAXParseExceptionAsErrorValidatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void malformedInputGivesErrorAtLineAndColumn() throws Exception {
		// Set per test, since this class does not use the RouteTestBase setup.
		System.setProperty("pvm.appDataDir", tmp.getRoot().getPath());
		assertEquals(30, ConsolePVMController.run("src/test/resources/validation/sax.xml",
				"src/test/resources/validation/broken.xml"));
		String report = new String(Files.readAllBytes(new File(tmp.getRoot(), "reports/broken_report.xml").toPath()));
		assertTrue(report, report.contains("<Error code=\"31\" fatal=\"true\" sourceRef=\"3:46\"><Message>"));
	}

	@Test
	public void aDeclaredDtdIsNotFetched() throws Exception {
		System.setProperty("pvm.appDataDir", tmp.getRoot().getPath());
		File input = tmp.newFile("declared.xml");
		// No pvm.dtd exists beside this input in the fresh folder, so exit code 0 shows the
		// declared DTD was never resolved.
		Files.write(input.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE SyriRa SYSTEM \"pvm.dtd\">\n"
				+ "<SyriRa><PVM><Header></Header></PVM></SyriRa>\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, ConsolePVMController.run("src/test/resources/validation/sax.xml", input.getPath()));
	}

	@Test
	public void locationFollowsTheTranslation() {
		SAXParseExceptionAsErrorValidator v = new SAXParseExceptionAsErrorValidator();
		v.setValidationDescriptionFactory(ValidationDescription::new);
		Translator t = new Translator();
		// The format gets the system id as %1$s and the line as %2$d; the column 46 is not used,
		// so the exception below becomes "in.xml regel 3".
		t.setTranslationsResource(new ByteArrayResource("pvm.xsd.error.locationFormat=%1$s regel %2$d".getBytes()));
		v.setTranslator(t);
		assertEquals("in.xml regel 3", v.create(new SAXParseException("x", null, "in.xml", 3, 46)).getSourceRef());
		// Without a system id or line number the source reference falls back to "-".
		assertEquals("-", v.create(new SAXParseException("x", null)).getSourceRef());
	}
}
