package nl.dorvolio.syrira.pvm.xml;

/**
 * A scope in which the validity of a record's values is tracked.
 */
public enum PseudonimizationScope {
	DEFAULT_SCOPE, NGGV, MEDIQ;
}
