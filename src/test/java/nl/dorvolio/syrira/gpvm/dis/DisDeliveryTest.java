/*
 * Runs the dis.xml and dis-text.xml routes through RouteTestBase against a local HTTP server that
 * answers the planning URL, and passes its address to the code under test in the dis.url system
 * property. A plan is a list of zip names, one per line. delivery() builds a zip with
 * patient_01.xml, any empty extra entries, and a pakbon.txt listing file names. The tests check
 * the fixed-position output, the exit code for each planning status, and the comparison between
 * pakbon and zip contents.
 */
package nl.dorvolio.syrira.gpvm.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import nl.syrira.pvm.RouteTestBase;
import stub.DisServer;

public class DisDeliveryTest extends RouteTestBase {

	private HttpServer dis;

	/**
	 * Runs after every test, so a later test never reads a dis.url that points at a stopped port.
	 */
	@After
	public void stopDis() {
		if (dis != null) {
			dis.stop(0);
		}
		System.clearProperty("dis.url");
	}

	/** Starts the DIS stand-in with the plan (none when null) and the PVG stand-in. */
	private File startDis(String plan) throws Exception {
		// Port 0 lets the OS choose a free port, which is read back from getAddress; without a
		// plan the server gets the path of a file that was never created.
		dis = DisServer.start(0, plan == null ? new File(tmp.getRoot(), "none") : write(tmp.newFile(), plan));
		System.setProperty("dis.url", "http://127.0.0.1:" + dis.getAddress().getPort() + "/aanleverplanning");
		// The pvg server starts only on the first call; later calls return tmp/pvg, the folder in
		// which the tests look for received files.
		return pvg == null ? startPvg() : new File(tmp.getRoot(), "pvg");
	}

	/**
	 * Extra entries are added with no bytes written. pakbon.txt is the last entry and is encoded
	 * as ISO-8859-1.
	 */
	private String delivery(String name, String pakbon, String... extra) throws Exception {
		File zip = new File(tmp.getRoot(), name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("patient_01.xml"));
			Files.copy(new File("src/test/resources/processors/patient_01.xml").toPath(), out);
			for (String entry : extra) {
				out.putNextEntry(new ZipEntry(entry));
			}
			out.putNextEntry(new ZipEntry("pakbon.txt"));
			out.write(pakbon.getBytes("ISO-8859-1"));
		}
		return zip.getPath();
	}

	@Test
	public void aPlannedDeliveryIsWrittenAsFixedPositionLinesAndSent() throws Exception {
		File received = startDis("planned.zip\n");
		assertEquals(0, run("dis.xml", delivery("planned.zip", "patient_01.xml\n")));
		String lines = read(new File(received, "patient_01_pvm.zip"), "patient_01_pvm.xml");
		// Each of the two records becomes one line: a 64-character uppercase hex pseudonym
		// followed by the fixed-width fields.
		assertTrue(lines, lines.matches("[0-9A-F]{64}0100000112M1970\n[0-9A-F]{64}0100000113V1985\n"));
	}

	@Test
	public void aFieldBlankedByItsMaskKeepsItsWidth() throws Exception {
		File zip = new File(tmp.getRoot(), "text.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("pat.txt"));
			Files.copy(new File("src/test/resources/conversion/pat.txt").toPath(), out);
		}
		assertEquals(0, run("dis-text.xml", zip.getPath()));
		// A blanked field becomes spaces of the same width. In line two, 11 spaces follow the
		// number: 10 for the empty name and 1 for the empty sex field. In line three the name
		// alone is 10 spaces, followed by V.
		assertEquals("000001Jansen    M198001011234**\n000002           197512315678**\n000004          V200102039999**\n",
				read(new File(tmp.getRoot(), "work/output/pat_pvm.zip"), "pat_pvm.xml"));
	}

	@Test
	public void eachPlanningStatus() throws Exception {
		File received = startDis("planned.zip\n");
		// A zip name that is not in the plan gives 50; with no plan the planned name also gives
		// 50; once the server is stopped the run gives 0, writes its zip only under work/output
		// and sends nothing to pvg.
		assertEquals(50, run("dis.xml", delivery("other.zip", "patient_01.xml\n")));
		dis.stop(0);
		startDis(null);
		assertEquals(50, run("dis.xml", delivery("planned.zip", "patient_01.xml\n")));
		dis.stop(0);
		assertEquals(0, run("dis.xml", delivery("planned.zip", "patient_01.xml\n")));
		assertTrue(new File(tmp.getRoot(), "work/output/patient_01_pvm.zip").isFile());
		assertEquals(0, received.list().length);
	}

	@Test
	public void aPakbonThatDoesNotMatchTheDeliveryFailsTheRun() throws Exception {
		startDis("planned.zip\n");
		// The pakbon names zorgtraject.txt, which is not in the zip, and the zip holds extra.txt,
		// which the pakbon lacks; the run must give 20 and a fatal error 1401 on field pakbon that
		// names both.
		assertEquals(20, run("dis.xml", delivery("planned.zip", "patient_01.xml\nzorgtraject.txt\n", "extra.txt")));
		String report = read(new File(tmp.getRoot(), "reports/patient_01_report.xml"));
		assertTrue(report, report.contains("<Error code=\"1401\" fatal=\"true\" field=\"pakbon\"")
				&& report.contains("not delivered: [zorgtraject.txt], not in the pakbon: [extra.txt]"));
	}
}
