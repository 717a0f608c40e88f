/*
 * Runs masking routes through the console start and checks their output or report as text, and
 * checks AttributeRemover directly on StAX event lists. Each test gets its own temporary folder as
 * pvm.appDataDir, so runs do not see each other's files.
 */
package nl.syrira.pvm.xml.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.dorvolio.syrira.pvm.console.ConsolePVMController;

public class MaskingRouteTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs masking/route.xml on masking/input.xml; gives the output, or the report when the run fails. */
	public static String run(File appDir, String route, String input, int exitCode) throws Exception {
		System.setProperty("pvm.appDataDir", appDir.getPath());
		String dir = "src/test/resources/masking/";
		assertEquals(exitCode, ConsolePVMController.run(dir + route + ".xml", dir + input + ".xml"));
		// Exit code 0 reads the output, any other code reads the report: run(dir, "header",
		// "header-input", 20) reads reports/header-input_report.xml.
		File f = new File(appDir, exitCode == 0 ? "work/output/" + input + "_pvm.xml" : "reports/" + input + "_report.xml");
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private String masked() throws Exception {
		return run(tmp.getRoot(), "replacers", "input", 0);
	}

	@Test
	public void removesAttributesOfSelectedElements() throws Exception {
		String out = masked();
		// One Patient keeps all its attributes, while the other Patient and its Arts come out with
		// none.
		assertTrue(out, out.contains("<Patient geslacht=\"M\"><Opname><Arts specialisme=\"cardio\" naam=\"Dr X\" agb=\"123\">"));
		assertTrue(out, out.contains("<Patient><Arts></Arts>"));
	}

	@Test
	public void replacesAddressByArea() throws Exception {
		String out = masked();
		// Each Wijkcodering_SyriRa gets a six-digit code, one 036301 and another 000000, and the
		// first has an epht of 32 lowercase hex digits.
		assertTrue(out, out.matches("(?s).*<Wijkcodering_SyriRa code=\"036301\" epht=\"[0-9a-f]{32}\">.*"));
		assertTrue(out, out.contains("<Wijkcodering_SyriRa code=\"000000\" epht="));
	}

	@Test
	public void replacesDatesByAge() throws Exception {
		String out = masked();
		assertTrue(out, out.contains("<Afgeleid leeftijd=\"55\">") && out.contains("<Afgeleid></Afgeleid>"));
	}

	@Test
	public void checksHeaderProperties() throws Exception {
		String report = run(tmp.getRoot(), "header", "header-input", 20);
		assertTrue(report, report.contains("<Error code=\"8\" fatal=\"true\" field=\"inputType\"><Message>Unknown input type</Message><OffendingData>Lab 2!"));
	}

	@Test
	public void typesEveryRecord() throws Exception {
		String report = run(tmp.getRoot(), "header", "header-input", 20);
		// Only record 2 gets the non-fatal error 9; record 1 appears nowhere in the report.
		assertTrue(report, report.contains("<Error code=\"9\" fatal=\"false\" sourceRef=\"2\">"));
		assertTrue(report, !report.contains("sourceRef=\"1\""));
	}

	@Test
	public void selectsByNameAndPathInsideDataOnly() throws Exception {
		// In document order the one-letter elements are a, b inside a, b directly in Data, and b
		// outside Data; each digit is 1 where x remains. b gives 1001: both b inside Data lose x
		// and the outer b keeps it. /Record/Data/b clears only the direct b, //a/b only the b
		// under a, and * everything in Data.
		String record = "<Record><Data><a x='1'><b x='1'/></a><b x='1'/></Data><b x='1'/></Record>";
		for (String[] c : new String[][] { { "b", "1001" }, { "/Record/Data/b", "1101" }, { "//a/b", "1011" },
				{ "*", "0001" } }) {
			AttributeRemover remover = new AttributeRemover();
			remover.setElementSelector(c[0]);
			remover.setAttributesToDrop(Arrays.asList("x"));
			List<XMLEvent> events = new ArrayList<XMLEvent>();
			XMLEventReader r = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(record));
			while (r.hasNext()) {
				events.add(r.nextEvent());
			}
			// replaceAttributes changes the list itself; the loop below reads the same list.
			remover.replaceAttributes(events);
			StringBuilder kept = new StringBuilder();
			for (XMLEvent e : events) {
				// The length check skips Record and Data, so only a and b count.
				if (e.isStartElement() && e.asStartElement().getName().getLocalPart().length() == 1) {
					kept.append(e.asStartElement().getAttributes().hasNext() ? "1" : "0");
				}
			}
			assertEquals(c[0], c[1], kept.toString());
		}
		AttributeRemover remover = new AttributeRemover();
		remover.setElementSelector("b");
		remover.setAttributesToDrop(Arrays.asList("x"));
		List<XMLEvent> events = new ArrayList<XMLEvent>();
		XMLEventReader r = XMLInputFactory.newInstance().createXMLEventReader(
				new StringReader("<Record xmlns='urn:r'><Data><b x='1'/></Data></Record>"));
		while (r.hasNext()) {
			events.add(r.nextEvent());
		}
		remover.replaceAttributes(events);
		// Index 3 is b, after StartDocument, Record and Data: an unprefixed selector still matches
		// inside a default namespace.
		assertFalse(events.get(3).asStartElement().getAttributes().hasNext());
	}
}
