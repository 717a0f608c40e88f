/*
 * Checks that when two validation workers share one submit button, the worker created last decides
 * the button's state, even when it finishes first.
 */
package nl.syrira.pvm.service.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.validator.impl.RegexpTextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RequiredTextValidator;

import org.junit.Test;

public class AbstractValidationWorkerTest {

	@Test
	public void onlyTheNewestWorkerOfAComponentAppliesItsResult() throws Exception {
		Model optional = new Model();
		RegexpTextValidator upTo5 = new RegexpTextValidator();
		upTo5.setParameter(".{0,5}");
		optional.addValidator(upTo5);
		Model required = new Model();
		RequiredTextValidator notBlank = new RequiredTextValidator();
		notBlank.setErrorMessage("settingsdialog.required");
		required.addValidator(notBlank);
		JButton submit = new JButton();
		// older is created before newer but runs after it. It passes because its only input allows
		// up to 5 characters, yet the button stays disabled, since newer, whose required input
		// fails, was created later.
		AbstractValidationWorker older = new AbstractValidationWorker(List.of(new JLabeledInput(optional, null, 100)),
				submit) {
		};
		AbstractValidationWorker newer = new AbstractValidationWorker(List.of(new JLabeledInput(optional, null, 100),
				new JLabeledInput(required, null, 100)), submit) {
		};
		run(newer);
		assertFalse(submit.isEnabled());
		run(older);
		assertTrue(older.get());
		assertFalse(submit.isEnabled());
	}

	/**
	 * The listener is added before execute so the DONE change cannot be missed; the wait gives up
	 * after ten seconds and fails the test.
	 */
	private static void run(AbstractValidationWorker worker) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		worker.addPropertyChangeListener(e -> {
			if (e.getNewValue() == SwingWorker.StateValue.DONE) {
				done.countDown();
			}
		});
		worker.execute();
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
}
