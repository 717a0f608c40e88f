/*
 * Builds a zip with fixed-width patient.txt and zorgtraject.txt, runs DISSZFilter on it with a set
 * of VBSN values, and captures what the filter logs at INFO. A VBSN is the BSN followed by the
 * birth date, so 12345678219800101 selects patient 502 (BSN 123456782, born 19800101). The tests
 * expect the selected patients to be logged first, then each of their zorgtrajecten, which are
 * linked to them by koppelnummer.
 */
package nl.syrira.pvm.xml.route.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.dorvolio.syrira.pvm.service.workingdir.impl.DefaultWorkingDirService;

public class DISSZFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logsEveryIncludedPatientAndAllItsZorgtrajecten() throws Exception {
		// Patient 502 owns zorgtrajecten 9001 and 9003.
		assertEquals("[502, 9001, 9003]", logged("12345678219800101"));
		// Two VBSN values select patients 501 and 503; both patient rows come before all
		// zorgtraject rows.
		assertEquals("[501, 503, 9002, 9004]", logged("11122233319851123", "22233344419900202"));
		String[] rows = goFilter("33344455520000303");
		// Müller is written in ISO-8859-1, so the expected name shows the bytes are decoded in
		// that charset; each value in a row is followed by a space, which makes these matches
		// exact.
		assertTrue(rows[0], rows[0].contains("naam_1=Müller ") && rows[0].contains("koppelnummer=504 "));
		assertTrue(rows[1], rows[1].contains("zorgtrajectnummer=9005 "));
		// A VBSN that matches no patient logs nothing.
		assertEquals(0, goFilter("99999999919990101").length);
	}

	@Test
	public void aTableWithoutForeignKeysHasNone() {
		TableDefinition patient = new TableDefinition("patient.txt", "koppelnummer");
		assertTrue(patient.getForeignKeys().isEmpty());
		assertEquals(null, patient.getKey("zorgtraject"));
	}

	/** @return the zorgtrajectnummer, else the koppelnummer, of each logged row */
	private String logged(String... vbsn) throws Exception {
		// Keeps only the number: the zorgtrajectnummer when the row has one, otherwise the
		// koppelnummer, so patient rows and zorgtraject rows both map to one id.
		return Arrays.toString(Arrays.stream(goFilter(vbsn))
				.map(row -> row.replaceAll(".*" + (row.contains("zorgtrajectnummer=") ? "zorgtraject" : "koppel")
						+ "nummer=(\\d+) .*", "$1")).toArray());
	}

	/** @return the logged rows */
	private String[] goFilter(String... vbsn) throws Exception {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			entry(out, "patient.txt", patient("501", "Jansen", "19851123", "111222333")
					+ patient("502", "Pietersen", "19800101", "123456782")
					+ patient("503", "Bakker", "19900202", "222333444")
					+ patient("504", "Müller", "20000303", "333444555"));
			entry(out, "zorgtraject.txt", zorgtraject("9001", "502") + zorgtraject("9002", "501")
					+ zorgtraject("9003", "502") + zorgtraject("9004", "503") + zorgtraject("9005", "504"));
		}
		DefaultWorkingDirService workDir = new DefaultWorkingDirService();
		workDir.setWorkingDir(tmp.newFolder().getPath());
		DISSZFilter filter = new DISSZFilter();
		filter.setWorkingDirService(workDir);
		filter.setVBSNInclusionSet(new HashSet<>(Arrays.asList(vbsn)));
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// The appender is attached only around goFilter so the captured text holds just this run;
		// rows are the lines starting with "INFO - {".
		Logger.getLogger(DISSZFilter.class).addAppender(appender);
		filter.goFilter(zip);
		Logger.getLogger(DISSZFilter.class).removeAppender(appender);
		return Arrays.stream(log.toString().split("\n")).filter(l -> l.startsWith("INFO - {")).toArray(String[]::new);
	}

	private static String patient(String koppelnummer, String name, String birth, String bsn) {
		// Fields are a 10-character prefix, the koppelnummer padded to 15, the name padded to 95,
		// the 8-digit birth date, gender M, the 9-digit BSN and 32 blanks.
		return String.format("%-10s%-15s%-95s%sM%s%32s\n", "1234567801", koppelnummer, name, birth, bsn, "");
	}

	private static String zorgtraject(String nummer, String koppelnummer) {
		// A zorgtraject line starts with N, then its number in 15 columns, 31 blanks, the owning
		// koppelnummer in 15 columns and 29 blanks.
		return String.format("N%-15s%-31s%-15s%29s\n", nummer, "", koppelnummer, "");
	}

	private static void entry(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.closeEntry();
	}
}
