package nl.dorvolio.syrira.pvm.service.outgoingfilepacker;

import java.io.File;

import nl.dorvolio.syrira.pvm.TechErrorException;

/**
 * Packs the report and the output into the outgoing file.
 */
public interface OutgoingFilePacker {

	/**
	 * @param outputFilename the output file, also the name of the pack (with .zip)
	 * @return the path of the pack
	 */
	String pack(File reportFile, String outputFilename) throws TechErrorException;
}
