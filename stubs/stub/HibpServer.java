// Stand-in (test and by-hand use only) for the Have I Been Pwned range API.
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Have I Been Pwned range API (JDK only, 127.0.0.1 only).
 * GET .../range/&lt;5 hex&gt; answers one SUFFIX:count line (upper-case SHA-1 minus the prefix) per listed password whose
 * SHA-1 starts with the prefix. The password file is read on each request: one password per line (count 1) or
 * password:count. Any path ending in /range/&lt;prefix&gt; is served, so hibp-proxy.example/hibp/range/ works too.
 * Run: java stubs/stub/HibpServer.java &lt;port&gt; &lt;password file&gt;
 */
public class HibpServer {
	private static final Pattern RANGE = Pattern.compile(".*/range/([0-9A-Fa-f]{5})");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("HibpServer on http://127.0.0.1:" + server.getAddress().getPort() + "/range/");
	}

	public static HttpServer start(int port, File passwords) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> {
			Matcher m = RANGE.matcher(exchange.getRequestURI().getPath());
			int status = 200;
			StringBuilder answer = new StringBuilder();
			if (!m.matches()) {
				status = 400;
				answer.append("The hash prefix was not in a valid format");
			} else {
				Map<String, Integer> counts = new TreeMap<>();
				for (String line : Files.readAllLines(passwords.toPath(), StandardCharsets.UTF_8)) {
					int i = line.lastIndexOf(':');
					boolean counted = i > 0 && line.substring(i + 1).matches("\\d+");
					String sha1 = sha1(counted ? line.substring(0, i) : line);
					if (!line.isEmpty() && sha1.startsWith(m.group(1).toUpperCase())) {
						counts.merge(sha1.substring(5), counted ? Integer.parseInt(line.substring(i + 1)) : 1, Integer::sum);
					}
				}
				counts.forEach((suffix, count) -> answer.append(suffix).append(':').append(count).append("\r\n"));
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String sha1(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
