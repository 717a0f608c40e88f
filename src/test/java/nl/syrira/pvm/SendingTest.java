package nl.syrira.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** PVG sending, and the failure run that sends the sanitized report of a failed run. */
public class SendingTest extends RouteTestBase {

	@Test
	public void theRunsPackReachesThePvg() throws Exception {
		File pack = new File(startPvg(), "example-input_pvm.zip");
		assertEquals(0, run("pvg.xml", "config/example-input.xml"));
		assertTrue(read(pack, "example-input_pvm.xml").contains("<Pseudonym type=\"NGGV\">"));
		assertTrue(read(pack, "example-input_report.xml").contains("exitCode=\"0\""));
	}

	@Test
	public void aFailedRunSendsItsSanitizedReport() throws Exception {
		File received = startPvg();
		assertEquals(20, run("failure.xml", "config/example-input.xml"));
		assertTrue(read(new File(tmp.getRoot(), "reports/example-input_report.xml"))
				.contains("<OffendingData>123456782</OffendingData>"));
		assertEquals(1, received.list().length);
		String failure = read(new File(received, "example-input_pvm_failed.zip"), "example-input_pvm.xml");
		assertTrue(failure, failure.contains("inputType=\"client_side_failure\"")
				&& failure.contains("encoding=\"text/xml\"") && failure.contains("<Error code=\"1201\""));
		assertFalse(failure, failure.contains("OffendingData") || failure.contains("123456782"));
	}
}
