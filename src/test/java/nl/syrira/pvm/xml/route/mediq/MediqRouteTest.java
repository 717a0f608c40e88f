/*
 * Runs the mediq route on a fixed input of three records, with the inclusion list taken from the
 * mediq.url system property as either a file: URL or an HTTP URL. The list is built from
 * inclusielijst.xml with extra attributes. bin() can wrap it in a CMS message signed with the
 * mediq key for the hospital certificate, which the route opens with the hospital p12 named in
 * user.properties. Each run rewrites the report, so checks read it right after the run.
 */
package nl.syrira.pvm.xml.route.mediq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.mediq.MediqHashField;
import nl.dorvolio.syrira.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.syrira.core.crypto.impl.CmsSecuredOutputStream;
import nl.syrira.core.crypto.impl.DefaultKeystore;
import nl.syrira.core.crypto.impl.KeytoolP12;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class MediqRouteTest {

	private static final String DIR = "src/test/resources/mediq/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void userProperties() throws Exception {
		System.setProperty("pvm.appDataDir", tmp.getRoot().getPath());
		KeytoolP12.get("hospital");
		// Backslashes are turned into slashes because a backslash is an escape character in a
		// properties file.
		write("user.properties", ("pvg.p12file=" + KeytoolP12.file("hospital.p12").getPath().replace('\\', '/')
				+ "\npvg.p12password=secret\n").getBytes());
	}

	@After
	public void clear() {
		System.clearProperty("mediq.url");
	}

	@Test
	public void leavesOutRecordsNotInTheEncryptedList() throws Exception {
		// Only the record in-list stays in the output, with an NGGV pseudonym; not-in-list and
		// no-bsn are left out and counted as excluded.
		assertEquals(0, run("file:" + write("list.bin", bin(list("")))));
		String output = read("work/output/mediq-input_pvm.xml");
		assertTrue(output, output.contains("sourceRef=\"in-list\"><Pseudonyms><Pseudonym type=\"NGGV\">")
				&& output.contains("\"mediq-own\"") && !output.contains("not-in-list") && !output.contains("no-bsn"));
		String report = read("reports/mediq-input_report.xml");
		assertTrue(report, report.contains("<mediqInclusionRegisterHeader>1 valid: ")
				&& report.contains("<excluded>2</excluded>")
				&& report.contains("EXCLUDE[no-bsn]: Insufficient information"));
	}

	@Test
	public void downloadsCachesUpdatesAndFallsBackOnADamagedCache() throws Exception {
		final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// v1 names /v2 in its updates attribute; v2 is the same list with version 2.
		final byte[] v1 = bin(list("updates=\"" + url + "/v2\"")), v2 = bin(list("").replace("version=\"1\"", "version=\"2\""));
		// Counts requests per path; any path other than /v1 gets v2.
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = path.equals("/v1") ? v1 : v2;
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try {
			assertVersion(url, "1");
			// The second run reads the cached copy, so /v1 is fetched only once.
			assertVersion(url, "1");
			assertEquals("{/v1=1}", hits.toString());
			File cache = new File(tmp.getRoot().listFiles((d, n) -> n.endsWith(".bin"))[0].getPath());
			// Backdating the cache by 61 minutes makes it stale, and the next run follows the
			// updates link of v1 to fetch version 2 from /v2.
			cache.setLastModified(System.currentTimeMillis() - 61 * 60000);
			assertVersion(url, "2");
			assertEquals(1, (int) hits.get("/v2"));
			File[] cached = tmp.getRoot().listFiles((d, n) -> n.endsWith(".bin"));
			// The new version replaces the old cache file rather than adding a second one.
			assertEquals(1, cached.length);
			Files.write(cached[0].toPath(), "damaged".getBytes());
			// A damaged cache is not used; the route downloads /v1 again and reports version 1.
			assertVersion(url, "1");
			assertEquals(2, (int) hits.get("/v1"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void reportsAnExpiredPlainListAndAnUnreadableOne() throws Exception {
		// Setting the end date to 20200101 makes the plain list expired: exit code 20 and fatal
		// error 1302, with the date shown as dd-MM-yyyy.
		assertEquals(20, run("file:" + write("list.xml", list("").replace("20991231", "20200101").getBytes())));
		String report = read("reports/mediq-input_report.xml");
		assertTrue(report, report.contains("<Error code=\"1302\" fatal=\"true\" sourceRef=\"\">")
				&& report.contains("<OffendingData>01-01-2020</OffendingData>"));
		// An unreadable list gives error 1301 and all three records excluded.
		assertEquals(20, run("file:" + tmp.getRoot().getPath() + "/missing.bin"));
		report = read("reports/mediq-input_report.xml");
		assertTrue(report, report.contains("<Error code=\"1301\"") && report.contains("<excluded>3</excluded>"));
	}

	@Test
	public void hashKeyIsMd5OfBsnAndBirthDate() {
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		pc.setBirthdate("1970-03-05");
		// Without a BSN the hash field has no value.
		assertNull(new MediqHashField().getValue(pc));
		pc.setBSN("123456782");
		assertEquals("b3e1a2ad19aba7b9dee17968a54be8d1", new MediqHashField().getValue(pc));
	}

	private void assertVersion(String url, String version) throws Exception {
		// The URL always points at /v1; which version is used depends only on the cache and its
		// updates link.
		assertEquals(0, run(url + "/v1"));
		String report = read("reports/mediq-input_report.xml");
		assertTrue(report, report.contains("<mediqInclusionRegisterHeader>" + version + " valid: "));
	}

	private int run(String url) {
		System.setProperty("mediq.url", url);
		return ConsolePVMController.run(DIR + "mediq-route.xml", DIR + "mediq-input.xml");
	}

	private String list(String attributes) throws Exception {
		// Extra attributes go right after version="1", so list("") leaves the list as it is.
		return new String(Files.readAllBytes(new File(DIR + "inclusielijst.xml").toPath()), StandardCharsets.UTF_8)
				.replace("version=\"1\"", "version=\"1\" " + attributes);
	}

	private byte[] bin(String xml) throws Exception {
		DefaultKeystore mediq = KeytoolP12.get("mediq");
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		OutputStream out = new CmsSecuredOutputStream(sink, mediq, new Certificate[] {
				KeytoolP12.get("hospital").getCertificate() });
		out.write(xml.getBytes(StandardCharsets.UTF_8));
		// Closing the stream finishes the CMS message before its bytes are taken.
		out.close();
		return sink.toByteArray();
	}

	private String write(String name, byte[] data) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}
}
