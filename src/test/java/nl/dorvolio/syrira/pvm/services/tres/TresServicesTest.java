package nl.dorvolio.syrira.pvm.services.tres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.syrira.core.util.http.HttpProxyClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stub.TresServer;

public class TresServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String url;

	@Before
	public void startTres() throws Exception {
		// Port 0 lets the system pick a free port; a password other than "secret" is refused, as
		// the failure test shows with a 401.
		server = TresServer.start(0, "hebon", "secret");
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("tres.url", url);
		// The console run writes its output under this folder, which is where the route test reads
		// work/output from.
		System.setProperty("pvm.appDataDir", tmp.getRoot().getPath());
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("tres.url");
	}

	@Test
	public void translationRouteGivesChannelTokens() throws Exception {
		assertEquals(0, ConsolePVMController.run("src/test/resources/tres/hebon-translate-route.xml",
				"src/test/resources/tres/hebon-input.xml"));
		// Splitting on the attribute opening and on the close of an empty tres element leaves the
		// token values at odd indexes: out[1] is the first token, out[3] the second and out[5] the
		// third.
		String[] out = new String(Files.readAllBytes(new File(tmp.getRoot(), "work/output/hebon-input_pvm.xml").toPath()))
				.split("hebonnummer=\"|\"></tres>");
		assertTrue(out[1].startsWith("3::si::") && out[5].equals(out[1]));
		// A translated token is not the plain encryption of the same value, yet it still decrypts
		// back to that value.
		assertNotEquals(encrypt(credentials("secret"), "H-1001"), out[1]);
		assertEquals("H-1001", decrypt(out[1]));
	}

	@Test
	public void wrappersRewriteUrlAndPostData() {
		TresCredentialsBean plain = credentials("p&w");
		TresTranslateWrapperBean translate = new TresTranslateWrapperBean();
		translate.setDelegate(plain);
		translate.setChannel("research");
		TresOnbehalfWrapperBean onBehalf = new TresOnbehalfWrapperBean();
		onBehalf.setDelegate(plain);
		onBehalf.setOnBehalf("other user");
		assertEquals(url + "translatepost", translate.getTresEncryptionURL());
		assertEquals(url + "encryptpost", onBehalf.getTresEncryptionURL());
		assertEquals(url + "decryptpost", onBehalf.getTresDecryptionURL());
		String base = "user=hebon&password=p%26w&project=&domain=";
		assertEquals(base, plain.asRequestPostData());
		assertEquals(base + "&cn=research", translate.asRequestPostData());
		assertEquals(base + "&oboun=other+user", onBehalf.asRequestPostData());
	}

	@Test
	public void translateWrapperPostsItsOnBehalfAccount() {
		TresTranslateWrapperBean translate = new TresTranslateWrapperBean();
		translate.setDelegate(credentials("secret"));
		translate.setChannel("research");
		translate.setOnBehalf("other user");
		assertEquals("user=hebon&password=secret&project=&domain=&oboun=other+user&cn=research",
				translate.asRequestPostData());
	}

	@Test
	public void failuresAnswerTresErrorsForEveryKey() throws Exception {
		// Failures come back as the value for the key, in the form [TRES-ERROR:status]_message,
		// rather than as an exception; with the server stopped the status is 500.
		assertEquals("[TRES-ERROR:401]_Invalid credentials", encrypt(credentials("wrong"), "H-1"));
		assertEquals("[TRES-ERROR:400]_Invalid token", decrypt("3::si::AA==::AA==::" + "A".repeat(44)));
		server.stop(0);
		assertTrue(encrypt(credentials("secret"), "H-1").startsWith("[TRES-ERROR:500]_"));
	}

	private TresCredentialsBean credentials(String password) {
		TresCredentialsBean c = new TresCredentialsBean();
		c.setServerUrl(url);
		c.setUsername("hebon");
		c.setPassword(password);
		return c;
	}

	private String encrypt(TresCredentialsBean credentials, String value) {
		TresEncryptionService service = new TresEncryptionService();
		service.setCredentials(credentials);
		service.setHttpClientFactory(new HttpProxyClient());
		Map<String, String> out = service.encrypt(Collections.singletonMap("k", value), false, true);
		// The single key "k" carries the value in and its token, or error string, out.
		return out.get("k");
	}

	private String decrypt(String token) {
		TresRecordContextFactory factory = new TresRecordContextFactory();
		factory.setCredentials(credentials("secret"));
		factory.setHttpProxyClientFactory(new HttpProxyClient());
		PseudonimizationRecordContext ctx = factory.createRecordContext();
		ctx.setValue("k", token);
		// The context hands back the decrypted value, or an error string, for a token set under
		// the same key.
		return ctx.getValue("k");
	}
}
