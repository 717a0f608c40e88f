/*
 * Runs the drm masking route through the shared MaskingRouteTest helper and checks that each
 * record's pseudonym is written back after its data, as a Pseudonym element carrying its type.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.syrira.pvm.xml.route.MaskingRouteTest;

public class DRMXMLProcessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsPseudonymsBackIntoTheRecordContext() throws Exception {
		String out = MaskingRouteTest.run(tmp.getRoot(), "drm", "drm-input", 0);
		assertTrue(out, out.contains("<Record><Data><Opname afdeling=\"cardio\"></Opname>"
				+ "<Pseudonyms><Pseudonym type=\"drm\">AAA</Pseudonym></Pseudonyms></Data></Record>"));
		// without a label the pseudonym is stored under its type
		assertTrue(out, out.contains("<Record>\n<Data><Opname afdeling=\"neuro\"><Arts></Arts></Opname>"
				+ "<Pseudonyms><Pseudonym type=\"nggv\">BBB</Pseudonym></Pseudonyms></Data></Record>\n</PVM></SyriRa>"));
	}
}
