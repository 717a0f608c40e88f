package nl.dorvolio.syrira.pvm.service.pvg;

import java.util.ArrayList;
import java.util.List;

/**
 * The destinations a file can be sent to.
 */
public class RouteCertificates {

	private List<String> destinations = new ArrayList<String>();

	public List<String> getDestinations() {
		return destinations;
	}
}
