package nl.dorvolio.syrira.pvm.service.preprocessor;

/**
 * Marks a check that belongs to the selected input file before it is processed (see DisPakbonValidator).
 */
public interface FileSelectionPreProcessor {
}
