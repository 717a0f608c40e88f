package nl.syrira.pvm.xml.route.qi;

import java.io.File;

/**
 * Provide information related to the outcome of processing after all steps have
 * failed
 * 
 * 
 */
public interface FailureInformationService {

	/**
	 * @param input the file causing the problems
	 * @return the bean with all information available
	 */
	public FailureInformationBean getFailureInformation(File input);

}
