// Stand-in (test and by-hand use only) for the TRES encryption service.
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the TRES encryption service (JDK only, loopback only). Answers POSTs to .../encryptpost,
 * .../decryptpost and .../translatepost with one line per "#"-separated value. Real AES-CBC with a key made at
 * start; token = "3::" + mode + "::" + Base64(iv) + "::" + Base64(cipher text) + "::" + Base64(HMAC-SHA256) (44
 * chars). Salted uses a random IV, otherwise the IV is derived from the value (and channel), so equal values give
 * equal tokens. Errors: "[TRES-ERROR:code]_message".
 * Run: java stubs/stub/TresServer.java &lt;port&gt; &lt;user&gt; &lt;password&gt;
 */
public class TresServer {
	private final SecureRandom random = new SecureRandom();
	private final SecretKeySpec aesKey;
	private final SecretKeySpec macKey;
	private final String user;
	private final String password;

	private TresServer(String user, String password) {
		this.user = user;
		this.password = password;
		aesKey = new SecretKeySpec(randomBytes(16), "AES");
		macKey = new SecretKeySpec(randomBytes(32), "HmacSHA256");
	}

	public static HttpServer start(int port, String user, String password) throws IOException {
		TresServer tres = new TresServer(user, password);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", tres::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("TresServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		int status = 200;
		String body;
		if (!"POST".equals(ex.getRequestMethod()) || !List.of("encryptpost", "decryptpost", "translatepost").contains(op)) {
			status = 404;
			body = "not found";
		} else {
			Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!user.equals(form.get("user")) || !password.equals(form.get("password"))) {
				body = "[TRES-ERROR:401]_Invalid credentials";
			} else {
				List<String> out = new ArrayList<>();
				for (String v : form.getOrDefault("values", "").split("#", -1)) {
					out.add(answer(op, v, form));
				}
				body = String.join("\n", out);
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private String answer(String op, String value, Map<String, String> form) {
		try {
			boolean salted = "true".equals(form.get("salted"));
			boolean si = "true".equals(form.get("si"));
			String channel = form.getOrDefault("cn", "");
			switch (op) {
			case "encryptpost":
				return encrypt(value, salted, si, "");
			case "decryptpost":
				return decrypt(value);
			default:
				return encrypt(decrypt(value), salted, si, channel);
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "[TRES-ERROR:400]_Invalid token";
		}
	}

	private String encrypt(String plain, boolean salted, boolean si, String channel) throws GeneralSecurityException {
		byte[] iv = salted ? randomBytes(16) : Arrays.copyOf(mac(channel + "#" + plain), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
		String body = (salted ? "s" : si ? "si" : "d") + "::" + b64(iv) + "::" + b64(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		return "3::" + body + "::" + b64(mac(body));
	}

	private String decrypt(String token) throws GeneralSecurityException {
		String[] p = token.split("::", -1);
		if (p.length != 5 || !"3".equals(p[0]) || !b64(mac(p[1] + "::" + p[2] + "::" + p[3])).equals(p[4])) {
			throw new IllegalArgumentException("bad token");
		}
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(Base64.getDecoder().decode(p[2])));
		return new String(c.doFinal(Base64.getDecoder().decode(p[3])), StandardCharsets.UTF_8);
	}

	private byte[] mac(String s) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(macKey);
		return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
