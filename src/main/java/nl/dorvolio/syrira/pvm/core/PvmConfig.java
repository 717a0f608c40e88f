package nl.dorvolio.syrira.pvm.core;

/**
 * PVM configuration passed to file processors.
 */
public class PvmConfig {
}
