package nl.dorvolio.syrira.pvm.service.workingdir;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.TechErrorException;

/**
 * The working directory of a run: intermediate files, and the unpacked input.
 */
public interface WorkingDirService {

	File getWorkingDir() throws TechErrorException;

	void clean() throws TechErrorException;

	File unpackZipFile(File zip) throws IOException;

	File getUnpackDir() throws IOException;
}
