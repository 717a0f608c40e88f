package nl.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.xml.std.DefaultGeneralXMLProcessor;

/**
 * A {@link DefaultGeneralXMLProcessor} that passes header properties on to an optional {@link HeaderPropertyHandler}.
 */
public class HeaderPropertyHandlingXMLProcessor extends DefaultGeneralXMLProcessor {
	
	public interface HeaderPropertyHandler {

		/**
		 * Called by {@link HeaderPropertyHandlingXMLProcessor#handleHeaderProperty(String, String, ProcessingResult)}.
		 * @param property The name of the property handled.
		 * @param value The user input.
		 * @param result This {@link ProcessingResult} can be used to signal any errors with processing the input provided.
		 */
		public void handleHeaderProperty(String property, String value,
		        ProcessingResult result);

	}
	
	/**
	 * Delegates to {@link #getHandler()}, if it is available.
	 * @see HeaderPropertyHandler#handleHeaderProperty(String, String, ProcessingResult)
	 */
	public void handleHeaderProperty(String property, String value,
	        ProcessingResult result) {
		// Without a handler the property is dropped and nothing is signaled on the result.
		if(this.getHandler()!=null) {
			this.getHandler().handleHeaderProperty(property, value, result);
		}
	}

	private HeaderPropertyHandler handler;
	/**
	 * Package-private, so subclasses outside this package can reach the handler only via
	 * handleHeaderProperty.
	 */
	HeaderPropertyHandler getHandler() {
		return handler;
	}
	public void setHandler(HeaderPropertyHandler handler) {
		this.handler = handler;
	}

	
}
