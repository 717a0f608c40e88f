/*
 * Parses an error reply into a numeric code and a message, expecting "<text with
 * digits>]_<message>". For example, "[E42]_Bad input" gives code 42 and message "Bad input".
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

public class TresError extends TresResponse {

	private String message;
	private int code;

	public TresError(String errorResponse) {
		super();
		// Five fewer characters leaves room for the code prefix in the short text.
		shortLength -= 5;
		int startOfMessage = errorResponse.indexOf("]_") + 2;
		message = errorResponse.substring(startOfMessage);
		code = Integer.valueOf(errorResponse.substring(0, startOfMessage - 2)
				.replaceAll("[^\\d]+", ""));
	}

	@Override
	String asShortText() {
		return code + ": " + abbreviate(message);
	}

	@Override
	String asToolTipText() {
		String fmt = getText("tab.tres.tresError.response.tooltip",
				"Code: %d, %s");
		return String.format(fmt, code, message);
	}

}
