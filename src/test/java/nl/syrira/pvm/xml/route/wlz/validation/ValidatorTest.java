/*
 * Runs the iWlz validation routes and checks that all findings of a run are joined into one fatal
 * report error with code 40, with a count per code in the diagnostics.
 */
package nl.syrira.pvm.xml.route.wlz.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import nl.syrira.pvm.RouteTestBase;
import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.xml.std.FileZorgTTPXMLInputFactory;

public class ValidatorTest extends RouteTestBase {

	static final String DIR = "src/test/resources/validation/";

	@Test
	public void checkFindingsBecomeOneReportError() throws Exception {
		assertEquals(20, ConsolePVMController.run(DIR + "wlz.xml", DIR + "bad.xml"));
		String report = report("bad");
		// Findings are separated by an escaped br tag and are escaped twice in the report XML.
		assertTrue(report, report.contains("<Validation errors=\"1\"><Details><Error code=\"40\" fatal=\"true\"><Message>iWlz check failed</Message><OffendingData>BSN01 Record 4: BSN &amp;lt;ontbreekt&amp;gt;&lt;br/&gt;\nBSN01 Record 5"));
		assertTrue(report.contains("<iWlzValidator><codes><item>BSN01</item></codes><count>2</count>"));
	}

	@Test
	public void diagnosticsOfTwoRunsKeptApart() throws Exception {
		// The list input runs bad.xml and example-input.xml in one call; each report must hold
		// only its own count.
		assertEquals(20, ConsolePVMController.run(DIR + "wlz-list.xml", DIR + "list.txt"));
		assertTrue(report("bad").contains("<count>2</count>"));
		String report = report("example-input");
		assertTrue(report, report.contains("exitCode=\"0\"><Validation errors=\"0\">") && report.contains("<count>0</count>"));
	}

	@Test
	public void missingXsltIsADiagnostic() throws Exception {
		Validator v = new Validator();
		ValidatingInputFactory f = new ValidatingInputFactory();
		f.setXsltRoot(tmp.getRoot().getPath());
		f.setReportTo(v);
		f.setDelegate(new FileZorgTTPXMLInputFactory());
		// The XSLT root is an empty folder, so the missing stylesheet becomes a PVM001 diagnostic
		// on the validator.
		f.createXMLEventReader(new File("config/example-input.xml"), null).close();
		assertEquals("PVM001 -: XSLT validation check not completed due to java.io.FileNotFoundException: AW317.xsl",
				v.afterLastRecord().getContent());
	}

	private String report(String base) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "reports/" + base + "_report.xml").toPath()));
	}
}
