package nl.dorvolio.syrira.pvm.services.dis;

/**
 * Answer of the DIS aanleverplanning check.
 */
public enum AanleverPlanningResultStatus {
	/** A delivery of the file is planned: process and send. */
	EXPECTED,
	/** No delivery planned: do not process. */
	NOT_EXPECTED,
	/** The check failed: do not process. */
	TECHNICAL_PROBLEM,
	/** The DIS could not be reached: process, do not send. */
	OFFLINE_PVM
}
