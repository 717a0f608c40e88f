// Stand-in (test and by-hand use only): TLS proxy for the https addresses the code names itself.
package stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the https addresses the code names itself (HIBP's api.pwnedpasswords.com and
 * hibp-proxy.example, TRESInteractionTab's encryption-test.example): an HTTPS proxy (JDK only, 127.0.0.1 only).
 * It accepts CONNECT host:port, answers TLS with a certificate for that host signed by its own CA (made with the
 * JDK's keytool, one CA per JVM), and forwards each decrypted HTTP request to the plain-http stand-in configured for
 * that host; an unknown host or an unreachable stand-in gets 502. At start it writes a PKCS12 trust store holding its CA.
 * Run: java stubs/stub/TlsProxy.java &lt;port&gt; &lt;truststore file&gt; &lt;truststore password&gt; &lt;host&gt;=http://127.0.0.1:&lt;port&gt; ...
 * Client JVM: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=&lt;port&gt; -Djavax.net.ssl.trustStore=&lt;truststore file&gt;
 * -Djavax.net.ssl.trustStorePassword=&lt;truststore password&gt;
 */
public class TlsProxy {
	private static File keys;
	private static final Map<String, SSLContext> CONTEXTS = new HashMap<>();

	private final ServerSocket server;
	private final Map<String, String> targets;

	public static void main(String[] args) throws Exception {
		Map<String, String> targets = new HashMap<>();
		for (int i = 3; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			targets.put(kv[0], kv[1]);
		}
		TlsProxy proxy = start(Integer.parseInt(args[0]), new File(args[1]), args[2], targets);
		System.out.println("TlsProxy on 127.0.0.1:" + proxy.getPort() + ", trust store " + args[1] + ", " + targets);
	}

	/** Writes the trust store and starts the proxy; targets maps host to the base URL of its stand-in. */
	public static TlsProxy start(int port, File trustStore, String trustStorePassword, Map<String, String> targets)
			throws Exception {
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("tlsproxy-ca", load().getCertificate("ca"));
		try (OutputStream out = new FileOutputStream(trustStore)) {
			ts.store(out, trustStorePassword.toCharArray());
		}
		return new TlsProxy(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), targets);
	}

	private TlsProxy(ServerSocket server, Map<String, String> targets) {
		this.server = server;
		this.targets = targets;
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> handle(s));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "TlsProxy").start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private static synchronized KeyStore load() throws Exception {
		if (keys == null) {
			File dir = Files.createTempDirectory("tlsproxy").toFile();
			dir.deleteOnExit();
			keys = new File(dir, "keys.p12");
			keys.deleteOnExit();
			keytool("-genkeypair", "-alias", "ca", "-dname", "CN=TlsProxy CA", "-ext", "bc:c");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, "tlsproxy".toCharArray());
		}
		return ks;
	}

	private static synchronized SSLContext context(String host) throws Exception {
		SSLContext ctx = CONTEXTS.get(host);
		if (ctx == null) {
			String san = (host.matches("[0-9.]+") ? "ip:" : "dns:") + host;
			// Unlike a public HTTPS server, whose certificate chains to a public CA, each host
			// here gets a fresh EC key pair signed by this JVM's own CA and valid for 30 days, so
			// a client accepts it only with the trust store that start writes.
			keytool("-genkeypair", "-alias", host, "-dname", "CN=" + host, "-ext", "san=" + san, "-signer", "ca");
			KeyStore all = load();
			KeyStore one = KeyStore.getInstance("PKCS12");
			one.load(null, null);
			one.setEntry(host, all.getEntry(host, new KeyStore.PasswordProtection("tlsproxy".toCharArray())),
					new KeyStore.PasswordProtection("tlsproxy".toCharArray()));
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(one, "tlsproxy".toCharArray());
			ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			CONTEXTS.put(host, ctx);
		}
		return ctx;
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-keystore",
				keys.getPath(), "-storepass", "tlsproxy", "-storetype", "PKCS12", "-keyalg", "EC", "-validity", "30"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
	}

	private void handle(Socket plain) {
		try (plain) {
			InputStream in = plain.getInputStream();
			String[] request = String.valueOf(line(in)).split(" ");
			for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
				// skip the CONNECT headers
			}
			String host = request.length > 1 ? request[1].replaceFirst(":\\d+$", "").toLowerCase() : "";
			String target = targets.get(host);
			// Only CONNECT tunnels are served: a general HTTP proxy also relays plain requests
			// that carry an absolute URL, but here any other method, and any host missing from
			// targets, gets 502 instead of a connection to that host.
			if (!"CONNECT".equals(request[0]) || target == null) {
				plain.getOutputStream().write(
						"HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
				return;
			}
			plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			SSLSocket tls = (SSLSocket) context(host).getSocketFactory().createSocket(plain, host, plain.getPort(), true);
			tls.setUseClientMode(false);
			InputStream tin = new BufferedInputStream(tls.getInputStream());
			OutputStream tout = new BufferedOutputStream(tls.getOutputStream());
			for (String first = line(tin); first != null && !first.isEmpty(); first = line(tin)) {
				forward(first, tin, tout, target);
				tout.flush();
			}
			tls.close();
		} catch (Exception e) {
			System.err.println("TlsProxy: " + e);
		}
	}

	private static void forward(String first, InputStream in, OutputStream out, String target) throws IOException {
		String[] rl = first.split(" ");
		HttpURLConnection c = (HttpURLConnection) new URL(target + rl[1]).openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(rl[0]);
		c.setInstanceFollowRedirects(false);
		int length = 0;
		boolean chunked = false;
		for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
			String name = h.substring(0, h.indexOf(':')).trim(), value = h.substring(h.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(value);
			} else if (name.equalsIgnoreCase("Transfer-Encoding")) {
				chunked = value.equalsIgnoreCase("chunked");
			} else if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Connection")) {
				c.addRequestProperty(name, value);
			}
		}
		byte[] body = chunked ? chunked(in) : in.readNBytes(length);
		int code;
		byte[] answer;
		try {
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			code = c.getResponseCode();
			InputStream rin = code >= 400 ? c.getErrorStream() : c.getInputStream();
			answer = rin == null ? new byte[0] : rin.readAllBytes();
		} catch (IOException e) {
			out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
			return;
		}
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + code + " " + c.getResponseMessage() + "\r\n");
		for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
			String k = e.getKey();
			if (k != null && !k.matches("(?i)content-length|transfer-encoding|connection|keep-alive")) {
				for (String v : e.getValue()) {
					sb.append(k).append(": ").append(v).append("\r\n");
				}
			}
		}
		sb.append("Content-Length: ").append(answer.length).append("\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(answer);
	}

	private static byte[] chunked(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
			b.write(in.readNBytes(n));
		}
		for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
			// trailers
		}
		return b.toByteArray();
	}

	/** @return one CRLF line, null at the end of the stream */
	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0) {
				return sb.length() == 0 ? null : sb.toString();
			}
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}
}
