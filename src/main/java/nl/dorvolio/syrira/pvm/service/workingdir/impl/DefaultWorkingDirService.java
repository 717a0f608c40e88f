/*
 * Resolves and creates the run's working directory, empties it on request, and unpacks zip
 * archives into its unpack subfolder. Every method goes through getWorkingDir, which resolves the
 * path again and creates the folder when missing. unpackZipFile empties the unpack folder first,
 * so each unpack replaces the previous one.
 */
package nl.dorvolio.syrira.pvm.service.workingdir.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

/**
 * The working dir: the configured folder, else {@code work} in the app data dir. Zips are unpacked in its
 * {@code unpack} folder.
 */
public class DefaultWorkingDirService implements WorkingDirService {

	private String workingDir;

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public File getWorkingDir() throws TechErrorException {
		// A configured path wins; otherwise the folder work under the app data dir from
		// PropertiesUtil is used.
		File dir = new File(workingDir != null ? workingDir : new PropertiesUtil().getAppDataDir() + "/work");
		// mkdirs is only tried when the folder is missing; a failed create becomes a
		// TechErrorException.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new TechErrorException("Cannot create the working dir " + dir);
		}
		return dir;
	}

	public void clean() throws TechErrorException {
		try {
			FileUtils.cleanDirectory(getWorkingDir());
		} catch (IOException e) {
			throw new TechErrorException("Cannot clean the working dir", e);
		}
	}

	public File getUnpackDir() throws IOException {
		try {
			File dir = new File(getWorkingDir(), "unpack");
			dir.mkdirs();
			return dir;
		} catch (TechErrorException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Unpacks the zip into a clean unpack dir.
	 * @return the unpack dir
	 */
	public File unpackZipFile(File zip) throws IOException {
		File dir = getUnpackDir();
		FileUtils.cleanDirectory(dir);
		try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File target = new File(dir, entry.getName());
				// Each entry's canonical target must lie below the unpack dir; a name such as ../x
				// resolves outside it and aborts the unpack.
				if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					throw new IOException("Zip entry outside the unpack dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A zip need not hold a folder entry before its files, so parent folders are
				// created on demand.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					IOUtils.copy(in, out);
				}
			}
		}
		return dir;
	}
}
