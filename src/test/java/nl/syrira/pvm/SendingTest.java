package nl.syrira.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.syrira.pvm.xml.route.qi.PvmFileProcessorWithFailureProcessor;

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
		// Exactly one upload: the failed run sends only its failure pack.
		assertEquals(1, received.list().length);
		String failure = read(new File(received, "example-input_pvm_failed.zip"), "example-input_pvm.xml");
		assertTrue(failure, failure.contains("inputType=\"client_side_failure\"")
				&& failure.contains("encoding=\"text/xml\"") && failure.contains("<Error code=\"1201\""));
		assertFalse(failure, failure.contains("OffendingData") || failure.contains("123456782"));
	}

	@Test
	public void aRunThatThrowsStillFinishesTheProgress() throws Exception {
		PvmFileProcessorWithFailureProcessor processor = new PvmFileProcessorWithFailureProcessor();
		// A dynamic proxy stands in for the primary processor: runProcessing throws and every
		// other call returns null, so the failure path is reached without a route.
		processor.setPrimary((PvmFileProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PvmFileProcessor.class }, (proxy, method, args) -> {
					if (method.getName().equals("runProcessing")) {
						throw new TechErrorException("Cannot write the report");
					}
					return null;
				}));
		ProgressTracker tracker = new ProgressTracker();
		processor.setProgressTracker(tracker);
		try {
			processor.runProcessing(null);
			fail();
		} catch (TechErrorException e) {
			assertTrue(tracker.isFinished());
		}
	}
}
