/*
 * Progress tracker that keeps its own state and forwards each update to an optional GUI tracker.
 * The finishingAllowed flag stops finished=true from reaching the GUI while this tracker still
 * records it. Unfinished states and all other updates are forwarded whenever a GUI tracker is set.
 */
package nl.syrira.pvm.service.controller;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;

import org.apache.log4j.Logger;

public class MultipleFilesAwareProgressTracker extends ProgressTracker {
    
    private static final Logger LOGGER = Logger.getLogger(MultipleFilesAwareProgressTracker.class);
    
    
    private ProgressTracker guiProgressTracker;
    
    /**
     * True by default, so without further setup every finish is passed on to the GUI tracker.
     */
    private boolean finishingAllowed = true;
    
    
    
    
    public void setFinishingAllowed(boolean finishingAllowed) {
        this.finishingAllowed = finishingAllowed;
    }
    
    
    @Override
    public void setFinished(boolean finished) {
        LOGGER.debug("setFinished("+finished+") called with allowed="+this.finishingAllowed);
        super.setFinished(finished);
        
        // Only finished=true can be held back: setFinished(false) always reaches the GUI tracker,
        // while setFinished(true) reaches it only while finishing is allowed.
        if (finishingAllowed || !finished) {
            if (guiProgressTracker != null) {
                guiProgressTracker.setFinished(finished);
                LOGGER.debug("gui.setFinished("+finished+")");
            }
        }
    }
    
    
    
    
    
    
    /* delegating code */
    
    @Override
    public void setProgress(int currentProgress) {
        // Only the GUI tracker receives this value; the inherited setProgress is not called.
        if (guiProgressTracker != null) guiProgressTracker.setProgress(currentProgress);
    }

    @Override
    public void setDeterministic(boolean deterministic) {
        super.setDeterministic(deterministic);
        if (guiProgressTracker != null) guiProgressTracker.setDeterministic(deterministic);
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        super.setMaxProgress(maxProgress);
        if (guiProgressTracker != null) guiProgressTracker.setMaxProgress(maxProgress);
    }

    @Override
    public void setMessage(String msg) {
        super.setMessage(msg);
        if (guiProgressTracker != null) guiProgressTracker.setMessage(msg);
    }

    @Override
    public void increaseProgress(int amount) {
        super.increaseProgress(amount);
        if (guiProgressTracker != null) guiProgressTracker.increaseProgress(amount);
    }

    @Override
    public boolean isDeterministic() {
        // When a GUI tracker is present its setting wins over this tracker's own value.
        if (guiProgressTracker != null) return guiProgressTracker.isDeterministic();
        return super.isDeterministic();
    }

    
    /**
     * May be left null; every forwarding step then does nothing and only the inherited state is
     * updated.
     */
    public void setGuiProgressTracker(ProgressTracker guiProgressTracker) {
        this.guiProgressTracker = guiProgressTracker;
    }

}
