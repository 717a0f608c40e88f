/*
 * Runs the hebon route against a local TresServer on a free port. It checks that hebonnummer
 * attributes are replaced by tokens, and that a refused login ends the run with exit code 30 and
 * the server's error in the report.
 */
package nl.syrira.pvm.xml.route.hebon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import nl.dorvolio.syrira.pvm.console.ConsolePVMController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stub.TresServer;

public class HebonNummerReplacerTest {

	private static final String ROUTE = "src/test/resources/tres/hebon-route.xml";
	private static final String INPUT = "src/test/resources/tres/hebon-input.xml";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startTres() throws Exception {
		// Port 0 lets the system pick a free port; tres.url then points the route at it, and
		// pvm.appDataDir puts output and reports in the temporary folder.
		server = TresServer.start(0, "hebon", "secret");
		System.setProperty("tres.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		System.setProperty("pvm.appDataDir", tmp.getRoot().getPath());
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("tres.url");
		// tres.password is cleared as well because the error test sets it.
		System.clearProperty("tres.password");
	}

	@Test
	public void hebonNummersBecomeTresTokens() throws Exception {
		assertEquals(0, ConsolePVMController.run(ROUTE, INPUT));
		String out = read("work/output/hebon-input_pvm.xml");
		// Splitting on the attribute start and the closing tag puts the three hebonnummer values
		// at indexes 1, 3 and 5; equal source numbers must get equal tokens and different ones
		// different tokens.
		String[] t = out.split("hebonnummer=\"|\"></tres>");
		assertTrue(out, t[1].matches("3::si::.{80,}") && t[3].startsWith("3::si::"));
		assertEquals(t[1], t[5]);
		assertNotEquals(t[1], t[3]);
		assertTrue(out.contains("gen=\"CHEK2\"") && out.contains("<onderzoek hebonnummer=\"H-1003\">"));
	}

	@Test
	public void tresErrorStopsTheRun() throws Exception {
		System.setProperty("tres.password", "wrong");
		assertEquals(30, ConsolePVMController.run(ROUTE, INPUT));
		assertTrue(read("reports/hebon-input_report.xml").contains("[TRES-ERROR:401]_Invalid credentials"));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()));
	}
}
