/*
 * Unchecked exception for an unhandled format, carrying the given detail in its message.
 */
package nl.syrira.pvm.xml.route.mediq;

public class UnsupportedFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedFormatException(String info) {
		super("Don't know how to handle format: " + info);
	}
}
