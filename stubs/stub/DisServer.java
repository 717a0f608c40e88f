// Stand-in (test and by-hand use only) for the DIS aanleverplanning service.
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the DIS aanleverplanning service (JDK only, 127.0.0.1 only).
 * GET any path with ?file=&lt;name&gt; answers EXPECTED when the name is a line of the plan file, else
 * NOT_EXPECTED&lt;TAB&gt;Geen aanleverplanning voor &lt;name&gt;. The plan file is read on each request; without it
 * the answer is 500.
 * Run: java stubs/stub/DisServer.java &lt;port&gt; &lt;planfile&gt;
 */
public class DisServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("DisServer on http://127.0.0.1:" + server.getAddress().getPort() + "/aanleverplanning");
	}

	public static HttpServer start(int port, File planFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> {
			String name = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&")) {
				if (p.startsWith("file=")) {
					name = URLDecoder.decode(p.substring(5), StandardCharsets.UTF_8);
				}
			}
			int status = 200;
			String answer;
			if (name == null) {
				status = 400;
				answer = "missing parameter file\n";
			} else if (!planFile.isFile()) {
				status = 500;
				answer = "no plan file\n";
			} else {
				List<String> plan = Files.readAllLines(planFile.toPath(), StandardCharsets.UTF_8);
				plan.replaceAll(String::trim);
				answer = plan.contains(name) ? "EXPECTED\n" : "NOT_EXPECTED\tGeen aanleverplanning voor " + name + "\n";
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
