package nl.syrira.pvm.gdpr;

import java.io.File;

/**
 * Pseudonym input file
 */
public interface PVMInputFile {
    /**
     * Returns the input as a file on disk.
     */
    File asFile();
}
