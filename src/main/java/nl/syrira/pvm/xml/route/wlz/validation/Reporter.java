/*
 * Callback that receives each Diagnostic found for an input file.
 */
package nl.syrira.pvm.xml.route.wlz.validation;

public interface Reporter {
	
	void found(String inputFile, Diagnostic diagnostic);
	
}
