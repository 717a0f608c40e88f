package nl.syrira.pvm.service.validator;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;

/**
 * Validates a collection of {@link JLabeledInput}s in the background and enables or disables
 * a component with the result. Only the most recently created worker for a component applies its result.
 */
public abstract class AbstractValidationWorker extends SwingWorker<Boolean, Boolean> {
	/**
	 * Weak keys let the counter entry go once nothing else references its component.
	 */
	private static Map<JComponent, AtomicLong> DECONFLICTORS = Collections.synchronizedMap(new WeakHashMap<>());

	private Collection<? extends JLabeledInput> inputs;
	private JComponent component;
	private long id = 0;

	public AbstractValidationWorker(Collection<? extends JLabeledInput> inputs, JComponent listener) {
		this();
		this.inputs = inputs;
		this.component = listener;
		// Each new worker for a component takes the next counter value. Only the newest worker's
		// id matches the counter, so older results are dropped. The first id is 3.
		AtomicLong componentCounter = DECONFLICTORS.getOrDefault(component, new AtomicLong(2));
		DECONFLICTORS.put(component, componentCounter);
		id = componentCounter.incrementAndGet();
	}

	public AbstractValidationWorker() {
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		boolean allValid = true;

		for (JLabeledInput input : inputs) {
			allValid = allValid && input.isInputValid();
			if (!allValid) {
				// break from validation upon first invalid input
				break;
			}
		}

		return allValid;
	}

	protected boolean inControl() {
		// False for workers made with the no-arg constructor, since they have no component.
		if (component != null && DECONFLICTORS.get(component).get() == id) {
			return true;
		}
		return false;
	}

	@Override
	protected void done() {
		if (inControl()) {
			try {
				// done runs on the event dispatch thread. If validation failed with an exception,
				// the component is left as it was.
				component.setEnabled(get());
			} catch (InterruptedException | ExecutionException e) {
				// ignore in swing thread
			}
		}
	}

}
