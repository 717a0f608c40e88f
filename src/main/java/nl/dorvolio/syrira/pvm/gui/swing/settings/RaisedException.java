/*
 * Response wrapping a thrown exception: the short text puts "Exception: " before the abbreviated
 * message, and the tooltip formats the class name and message.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

public class RaisedException extends TresResponse {

	private Throwable thrown;

	public RaisedException(Throwable e) {
		super();
		// leave room for the "Exception: " prefix
		shortLength -= 11;
		thrown = e;
	}

	@Override
	String asShortText() {
		return "Exception: " + abbreviate(thrown.getMessage());
	}

	@Override
	String asToolTipText() {
		// The default format uses two placeholders, so the localized message is only shown by a
		// translated format with a third.
		String fmt = getText("tab.tres.exception.response.tooltip", "%s: %s");
		return String.format(fmt, thrown.getClass().getSimpleName()
			, thrown.getMessage()
			, thrown.getLocalizedMessage());
	}

}
