/*
 * Replaces the console controller's error display and send confirmation with modal Swing dialogs
 * that have no parent window; everything else is inherited from the console controller.
 */
package nl.dorvolio.syrira.pvm.gui.swing;

import javax.swing.JOptionPane;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.console.ConsolePVMController;

/**
 * A controller that shows its messages in Swing dialogs and asks the user before sending.
 */
public class SwingPVMControllerImpl extends ConsolePVMController {

	@Override
	public void showError(String errorMsg) {
		JOptionPane.showMessageDialog(null, errorMsg, "PVM", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void showGenericError(String msg, String cause) {
		// When a cause is given, it goes on a second line.
		showError(cause == null ? msg : msg + "\n" + cause);
	}

	@Override
	public boolean confirmSend(ProcessingResult processingResult) {
		// Only the yes button returns true, so closing the dialog counts as a refusal.
		return JOptionPane.showConfirmDialog(null, "Send the result to the PVG?", "PVM",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
