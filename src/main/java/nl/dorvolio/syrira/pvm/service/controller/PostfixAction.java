package nl.dorvolio.syrira.pvm.service.controller;

/**
 * Repairs a configuration problem before PVM runs.
 */
public interface PostfixAction {

	void fix() throws Exception;
}
