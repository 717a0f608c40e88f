package nl.syrira.hibp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

import stub.HibpServer;
import stub.TlsProxy;

/**
 * Test rule: HibpServer (src/test/resources/hibp/passwords.txt) behind TlsProxy, both on port 0, with the JVM's https
 * proxy and trust store set to them while the test runs. The JVM reads the trust store once, so the rule also puts
 * it in the default TLS context, in case an earlier test (any HttpClient build) already made that context.
 */
public class HibpStandIns extends ExternalResource {
	/**
	 * The order is shared with the values array in before(): each key gets the value at the same
	 * index.
	 */
	private static final String[] KEYS = { "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
			"javax.net.ssl.trustStorePassword" };
	private final Properties saved = new Properties();
	private HttpServer hibp;
	private TlsProxy proxy;
	private File trustStore;
	private SSLContext savedContext;
	private SSLSocketFactory savedFactory;

	@Override
	protected void before() throws Throwable {
		hibp = HibpServer.start(0, new File("src/test/resources/hibp/passwords.txt"));
		// The trust store is handed to TlsProxy with the password "changeit" and read back from
		// the same file below, so both must use one password.
		trustStore = File.createTempFile("hibp", ".p12");
		proxy = TlsProxy.start(0, trustStore, "changeit",
				Map.of("api.pwnedpasswords.com", "http://127.0.0.1:" + hibp.getAddress().getPort()));
		String[] values = { "127.0.0.1", String.valueOf(proxy.getPort()), trustStore.getPath(), "changeit" };
		for (int i = 0; i < KEYS.length; i++) {
			// Only keys that had a value are saved, so after() can tell a set key from an absent
			// one and clear the absent ones.
			if (System.getProperty(KEYS[i]) != null) {
				saved.setProperty(KEYS[i], System.getProperty(KEYS[i]));
			}
			System.setProperty(KEYS[i], values[i]);
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(trustStore)) {
			ts.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		// The current default context and factory are kept so after() can put back whatever an
		// earlier test installed.
		savedContext = SSLContext.getDefault();
		savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Both the default SSL context and the HttpsURLConnection factory are replaced, since
		// either may already have been read before this rule ran.
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	/** Stops the HIBP stand-in; the proxy then answers 502. */
	public void stopHibp() {
		hibp.stop(0);
	}

	@Override
	protected void after() {
		hibp.stop(0);
		try {
			proxy.stop();
		} catch (Exception e) {
			// already closed
		}
		trustStore.delete();
		SSLContext.setDefault(savedContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
		for (String key : KEYS) {
			if (saved.containsKey(key)) {
				System.setProperty(key, saved.getProperty(key));
			} else {
				// System.setProperty rejects a null value, so keys that were unset before the test
				// are cleared instead.
				System.clearProperty(key);
			}
		}
	}
}
