/*
 * Idle response with short text "Ok" and no tooltip, used as the model's initial last response.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

public class Ready extends TresResponse {

	@Override
	String asShortText() {
		return "Ok";
	}

	@Override
	String asToolTipText() {
		return null;
	}

}
