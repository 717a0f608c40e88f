package nl.dorvolio.syrira.pvm.xml;

/**
 * Computes a pseudonym from a record; null leaves it out.
 */
public interface PseudonymGenerator {

	String generate(PseudonimizationRecordContext pc);
}
