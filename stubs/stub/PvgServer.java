// Stand-in (test and by-hand use only) for the PVG receiving server.
package stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the PVG, the server that receives the packs (JDK only, 127.0.0.1 only).
 * POST any path with ?name=&lt;file name&gt; stores the body as that file in the folder and answers 200;
 * a missing or unsafe name gives 400, another method 405.
 * Run: java stubs/stub/PvgServer.java &lt;port&gt; &lt;folder&gt;
 */
public class PvgServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("PvgServer on http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
	}

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> {
			String name = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&")) {
				if (p.startsWith("name=")) {
					name = URLDecoder.decode(p.substring(5), StandardCharsets.UTF_8);
				}
			}
			int status = 200;
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
			} else if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
					|| name.startsWith(".")) {
				status = 400;
			} else {
				try (InputStream in = exchange.getRequestBody()) {
					Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				System.out.println("PvgServer stored " + name);
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
