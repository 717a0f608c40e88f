/*
 * Response for a form field whose input was rejected, keeping the offending component and an error
 * key used to look up short and tooltip text.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import javax.swing.JComponent;

public class InvalidFormInput extends TresResponse {

	JComponent input;
	String message;

	public InvalidFormInput(JComponent input, String error) {
		this.input = input;
		this.message = error;
	}

	@Override
	String asShortText() {
		return abbreviate(getText("tab.tres.invalidFormInput."+message, message));
	}

	public JComponent getOffendingComponent() {
		return input;
	}

	@Override
	String asToolTipText() {
		String fmt = getText("tab.tres.invalidFormInput.response.tooltip", "%s");
		// The generic format is passed as the default for the message-specific key, and the chosen
		// format is filled with the message and the component name.
		fmt = getText("tab.tres.invalidFormInput."+message+".response.tooltip", fmt);
		return String.format(fmt, message, input.getName());
	}

}
