package nl.syrira.pvm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import stub.PvgServer;

/** Route tests: a temporary app data dir, the console start on the routes of src/test/resources/processors, a PVG stand-in. */
public abstract class RouteTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected HttpServer pvg;

	@Before
	public void appDataDir() {
		System.setProperty("pvm.appDataDir", tmp.getRoot().getPath());
	}

	@After
	public void stopPvg() {
		if (pvg != null) {
			pvg.stop(0);
		}
	}

	protected int run(String route, String input) {
		return ConsolePVMController.run("src/test/resources/processors/" + route, input);
	}

	/** @return the folder of the PVG stand-in, started with sending on */
	protected File startPvg() throws Exception {
		File received = new File(tmp.getRoot(), "pvg");
		pvg = PvgServer.start(0, received);
		write(new File(tmp.getRoot(), "user.properties"),
				"pvg.tryToSend=true\npvg.url=http://127.0.0.1:" + pvg.getAddress().getPort() + "/upload\n");
		return received;
	}

	protected static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected static String read(File zip, String entry) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			// The entry is read fully before try-with-resources closes the zip.
			return new String(z.getInputStream(z.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
