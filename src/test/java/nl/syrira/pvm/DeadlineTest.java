/*
 * Tests DeadlineFileProcessorDelegator, which runs one of two processors depending on whether the
 * current time is before a configured deadline. The first test runs the deadline route from the
 * console. The second drives the delegator directly with stub processors that return their own
 * code, and maps its two "no processor" exceptions to the codes 2 and 3.
 */
package nl.syrira.pvm;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import nl.dorvolio.syrira.gpvm.GPVMFileProcessor;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.syrira.pvm.xml.route.DeadlineFileProcessorDelegator;
import nl.syrira.pvm.xml.route.DeadlineFileProcessorDelegator.NoProcessorAvailableAfterException;
import nl.syrira.pvm.xml.route.DeadlineFileProcessorDelegator.NoProcessorAvailableBeforeException;

public class DeadlineTest extends RouteTestBase {

	@Test
	public void afterTheDeadlineTheOnOrAfterProcessorRuns() throws Exception {
		assertEquals(0, run("deadline.xml", "config/example-input.xml"));
	}

	@Test
	public void theDeadlineEdges() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		String now = format.format(new Date());
		// Two minutes ahead keeps the deadline in the future even if the minute rolls over during
		// the test, since the pattern has minute precision.
		String later = format.format(new Date(System.currentTimeMillis() + 120000));
		// The current minute already counts as on or after, and an unparsable deadline also
		// selects the on-or-after processor; a missing processor on the chosen side throws that
		// side's exception, giving 2 for before and 3 for on or after.
		assertEquals(1, select(now, true, true));
		assertEquals(1, select("not a date", true, true));
		assertEquals(-1, select(later, true, true));
		assertEquals(2, select(later, false, true));
		assertEquals(3, select(now, true, false));
	}

	/** @return -1 when the before processor ran, 1 for on or after, 2 and 3 for the exceptions */
	private int select(String deadline, boolean before, boolean onOrAfter) throws Exception {
		DeadlineFileProcessorDelegator delegator = new DeadlineFileProcessorDelegator();
		delegator.setPattern("yyyyMMddHHmm");
		delegator.setDeadline(deadline);
		delegator.setBefore(before ? processor(-1) : null);
		delegator.setOnOrAfter(onOrAfter ? processor(1) : null);
		try {
			// The stubs ignore the controller, so null is enough.
			return delegator.runProcessing(null);
		} catch (NoProcessorAvailableBeforeException e) {
			return 2;
		} catch (NoProcessorAvailableAfterException e) {
			return 3;
		}
	}

	private static GPVMFileProcessor processor(final int code) {
		return new GPVMFileProcessor() {
			public Integer runProcessing(DisplayController controller) throws TechErrorException {
				return code;
			}
		};
	}
}
