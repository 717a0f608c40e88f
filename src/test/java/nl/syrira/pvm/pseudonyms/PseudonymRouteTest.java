/*
 * Runs one pseudonym route once for the whole class through the console start and collects the
 * pseudonyms from its output into OUT, which every test then reads. The run's files go under a
 * temporary folder set as pvm.appDataDir. The output is scanned with regular expressions, not
 * parsed as XML.
 */
package nl.syrira.pvm.pseudonyms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.BaseGeneratorNGGV;
import nl.dorvolio.syrira.pvm.xml.std.DefaultPseudonimizationRecordContext;

/** Runs src/test/resources/pseudonyms/route.xml on its input through the console start. */
public class PseudonymRouteTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keyed by pseudonym type followed by the record's sourceRef, so type NGGV in record 1 gives
	 * NGGV1. A type absent from a record has no key, so get returns null.
	 */
	private static final Map<String, String> OUT = new HashMap<String, String>();

	@BeforeClass
	public static void run() throws Exception {
		System.setProperty("pvm.appDataDir", tmp.getRoot().getPath());
		assertEquals(0, ConsolePVMController.run("src/test/resources/pseudonyms/route.xml",
				"src/test/resources/pseudonyms/input.xml"));
		String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), "work/output/input_pvm.xml").toPath()),
				StandardCharsets.UTF_8);
		// Only single-digit sourceRef values are matched, and the lazy group stops at the first
		// closing Pseudonyms tag of each record.
		Matcher r = Pattern.compile("sourceRef=\"(\\d)\"><Pseudonyms>(.*?)</Pseudonyms>").matcher(xml);
		while (r.find()) {
			// Each pseudonym's text runs up to the next '<', so an empty element is stored as an
			// empty string, not left out.
			Matcher p = Pattern.compile("type=\"(\\w+)\">([^<]*)<").matcher(r.group(2));
			while (p.find()) {
				OUT.put(p.group(1) + r.group(1), p.group(2));
			}
		}
	}

	@Test
	public void nggvFromNameGenderBirthDateAndInitial() {
		assertTrue(OUT.get("NGGV1").matches("[0-9A-F]{64}"));
		assertNotEquals(OUT.get("NGGV1"), OUT.get("NGGV2"));
		assertNull("no birth date", OUT.get("NGGV3"));
	}

	@Test
	public void routedAndAlternateNamesComeFromOtherLabels() throws Exception {
		// record 2: birthName "van Jánssen", firstLetters "p" → the pseudonym of record 1 (Jansen, P.J.)
		assertEquals(OUT.get("NGGV1"), OUT.get("ROUTED2"));
		// ALT2 must equal the NGGV generated directly from this name, initial, gender and birth
		// date.
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		pc.setName("Jansen");
		pc.setInitials("A");
		pc.setGender("M");
		pc.setBirthdate("1970-03-05");
		assertEquals(new BaseGeneratorNGGV().generate(pc), OUT.get("ALT2"));
		assertNull(OUT.get("ROUTED1"));
		assertNull(OUT.get("ALT1"));
	}

	@Test
	public void optionalPseudonymLeftOutWithoutBirthDate() {
		assertEquals("[D]4711", OUT.get("OPTIONAL1"));
		assertNull(OUT.get("OPTIONAL3"));
	}

	@Test
	public void registratienummerFromBsn() {
		assertEquals("A158024681", OUT.get("REGNR1"));
		assertEquals("A000015802", OUT.get("REGNR3"));
	}
}
