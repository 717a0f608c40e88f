/*
 * Runs the example route on the example input through the static ConsolePVMController.run. It then
 * checks the pseudonyms in the output XML, the report's record count and exit code, and that the
 * zip was made. A missing input file must give exit code 10.
 */
package nl.dorvolio.syrira.pvm.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import nl.syrira.pvm.RouteTestBase;

public class ConsolePVMControllerTest extends RouteTestBase {

	@Test
	public void pseudonymisesTheExample() throws Exception {
		assertEquals(0, ConsolePVMController.run("config/example-route.xml", "config/example-input.xml"));
		String output = read(new File(tmp.getRoot(), "work/output/example-input_pvm.xml"));
		List<String> pseudonyms = new ArrayList<String>();
		// Collects every NGGV pseudonym of 64 hex characters: records one and two must share a
		// pseudonym and record three must get a different one.
		Matcher m = Pattern.compile("<Pseudonym type=\"NGGV\">([0-9A-F]{64})</Pseudonym>").matcher(output);
		while (m.find()) {
			pseudonyms.add(m.group(1));
		}
		assertEquals(3, pseudonyms.size());
		assertEquals(pseudonyms.get(0), pseudonyms.get(1));
		assertNotEquals(pseudonyms.get(0), pseudonyms.get(2));
		// Source values must not appear in the output, while other attributes such as afdeling
		// must pass through unchanged.
		assertTrue(!output.contains("sourceValue") && output.contains("afdeling=\"neurologie\""));
		String report = read(new File(tmp.getRoot(), "reports/example-input_report.xml"));
		assertTrue(report, report.contains("<ProcessingResult records=\"3\" exitCode=\"0\">"));
		assertTrue(new File(tmp.getRoot(), "work/output/example-input_pvm.zip").isFile());
	}

	@Test
	public void missingInputGivesExitCode10() {
		assertEquals(10, ConsolePVMController.run("config/example-route.xml", "config/missing.xml"));
	}
}
