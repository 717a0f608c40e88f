/*
 * Wraps another packer and rewrites the output filename before delegating. The default regex and
 * replacement turn "report.zip" into "report_failed.zip"; delegate must be set before pack is
 * called.
 */
package nl.syrira.pvm;

import java.io.File;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.outgoingfilepacker.OutgoingFilePacker;

import org.apache.log4j.Logger;

public class RenamingOutputFilePacker implements OutgoingFilePacker {

	private static final Logger LOGGER = Logger.getLogger(RenamingOutputFilePacker.class);

	private OutgoingFilePacker delegate;

	private String regex = "\\.zip$";
	private String replacement = "_failed.zip";

	@Override
	public String pack(File reportFile, String outputFilename) throws TechErrorException {

		return delegate.pack(reportFile, rename(outputFilename));
	}

	protected String rename(String originalOutputFilename) {
		// replaceFirst treats regex as a pattern and gives $ and \ special meaning in the
		// replacement.
		String newName = originalOutputFilename.replaceFirst(regex, replacement);

		// A name that does not match is still passed on unchanged, with only a warning logged.
		if (originalOutputFilename.equals(newName)) {
			LOGGER.warn("Strange, renaming " + originalOutputFilename + " to " + newName + " didn't do much.");
		} else {
			LOGGER.info("Renamed " + originalOutputFilename + " to " + newName);
		}
		return newName;
	}

	public void setDelegate(OutgoingFilePacker delegate) {
		this.delegate = delegate;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}
}
