/*
 * Looks for a Wizard starting from a Swing component's window. The window's listeners are scanned
 * for a Wizard instance, and if none is found the search moves to the owner window, logging each
 * visited window at debug level. The level string only labels that log line, and remainingDepth
 * bounds how far up the owner chain the search goes.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import com.nexes.wizard.Wizard;

import java.awt.Window;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

class WizardDetector {
    private static final Logger LOG = Logger.getLogger(WizardDetector.class);

    Wizard findWizardInComponentHierarchy(JComponent component) {
        // Starts at depth 5; the component's name, or "myWindow" when it has none, labels the
        // first log line.
        return findWizardInComponentHierarchy(SwingUtilities.windowForComponent(component),
                ObjectUtils.defaultIfNull(component.getName(), "myWindow"), 5);
    }

    Wizard findWizardInComponentHierarchy(Window myWindow, String level, int remainingDepth) {
        // With a start depth of 5 at most six windows are checked, at depths 5 down to 0; the call
        // at -1 returns null.
        if (remainingDepth < 0) {
            return null;
        }
        if (myWindow == null) {
            return null;
        }
        LOG.debug(infoForWindow(level, myWindow));
        Wizard w = scanWindowListenersForWizard(myWindow.getWindowListeners());
        if (w != null) {
            return w;
        }
        Window ownedBy = myWindow.getOwner();
        // A self-owned window would otherwise recurse on itself until the depth ran out.
        if (ownedBy != null && myWindow != ownedBy) {
            return findWizardInComponentHierarchy(ownedBy, "owner", --remainingDepth);
        }
        return null;
    }

    private Wizard scanWindowListenersForWizard(WindowListener[] listeners) {
        if (listeners == null || listeners.length <= 0) {
            return null;
        }
        for (int i = 0; i < listeners.length; i++) {
            // Matches Wizard and any subclass; the first match in listener order wins.
            if (Wizard.class.isAssignableFrom(listeners[i].getClass())) {
                return (Wizard) listeners[i];
            }
        }
        return null;
    }

    /**
     * Builds the debug text: class name, visibility, size, owner identity hash, then one numbered
     * line per window listener.
     */
    static String infoForWindow(String title, Window window) {
        StringBuilder info = new StringBuilder("Window '" + title + "'[@"
                + Integer.toHexString(window.hashCode()) + "]: ");
        info.append(window.getClass().getSimpleName());
        info.append(", ");
        info.append((window.isVisible() ? "" : "in") + "visible");
        info.append(", ");
        info.append(window.getWidth() + "x" + window.getHeight());
        Window owner = window.getOwner();
        if (owner == null) {
            info.append(", no owner");
        } else if (owner == window) {
            info.append(", self-owned");
        } else {
            info.append(", owner=@" + Integer.toHexString(owner.hashCode()));
        }
        WindowListener[] listeners = window.getWindowListeners();
        if (listeners != null && listeners.length > 0) {
            info.append("\n" + "windowListeners:\n");
            for (int i = 0; i < listeners.length; i++) {
                if (i > 0) {
                    info.append("\n");
                }
                info.append(String.format("  %d. %s %s", i, listeners[i].getClass().getSimpleName(), listeners[i]
                        .toString()));
            }
        }
        return info.toString();
    }
}
