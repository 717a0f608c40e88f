package nl.dorvolio.syrira.pvm.core;

/**
 * Progress state of a run for the user interface: progress out of maxProgress, a message, whether the progress is
 * deterministic and whether the run has finished. Set from background threads.
 */
public class ProgressTracker {

	private volatile boolean finished;
	private volatile int maxProgress = 100;
	private volatile int progress;
	private volatile String message;
	private volatile boolean deterministic = true;

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public synchronized void increaseProgress(int amount) {
		progress += amount;
	}

	public boolean isDeterministic() {
		return deterministic;
	}

	public void setDeterministic(boolean deterministic) {
		this.deterministic = deterministic;
	}
}
