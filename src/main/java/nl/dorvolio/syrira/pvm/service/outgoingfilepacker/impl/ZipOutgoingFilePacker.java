/*
 * Builds a zip pack from the files in the pack's own directory plus a report file. The output
 * stream is opened before the directory is listed, so the pack file already exists there; it is
 * skipped like any other file whose name ends in .zip. Each file goes in as a flat entry named by
 * its bare file name.
 */
package nl.dorvolio.syrira.pvm.service.outgoingfilepacker.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.outgoingfilepacker.OutgoingFilePacker;

/**
 * Packs the report and the output files that stand beside the pack (other zips left out) into the pack.
 */
public class ZipOutgoingFilePacker implements OutgoingFilePacker {

	public String pack(File reportFile, String outputFilename) throws TechErrorException {
		File pack = new File(outputFilename);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			for (File file : pack.getAbsoluteFile().getParentFile().listFiles()) {
				if (file.isFile() && !file.getName().endsWith(".zip")) {
					add(zip, file);
				}
			}
			if (reportFile != null && reportFile.isFile()) {
				add(zip, reportFile);
			}
		} catch (IOException e) {
			throw new TechErrorException("Cannot pack " + outputFilename, e);
		}
		// The path is returned as given, so a relative outputFilename gives a relative result.
		return pack.getPath();
	}

	private void add(ZipOutputStream zip, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(file.getName()));
		Files.copy(file.toPath(), zip);
		zip.closeEntry();
	}
}
