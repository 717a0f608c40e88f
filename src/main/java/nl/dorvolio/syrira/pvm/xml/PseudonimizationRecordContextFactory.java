package nl.dorvolio.syrira.pvm.xml;

/**
 * Creates a new record context for each record.
 */
public interface PseudonimizationRecordContextFactory {

	PseudonimizationRecordContext createRecordContext();
}
