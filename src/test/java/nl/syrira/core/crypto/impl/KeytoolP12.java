/*
 * Creates each named PKCS12 keystore with the JDK's keytool on first request, in one shared
 * temporary folder, and writes its certificate beside it; later requests for the same name reuse
 * the file.
 */
package nl.syrira.core.crypto.impl;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;

/**
 * Test keystores made once per JVM with keytool: {@code <name>.p12} (password "secret", CN=name) and its certificate
 * {@code <name>.cer}.
 */
public final class KeytoolP12 {

	private static File dir;

	/**
	 * Synchronized so that two callers asking at once neither create two folders nor run keytool
	 * twice on one file.
	 */
	public static synchronized DefaultKeystore get(String name) throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("p12").toFile();
			dir.deleteOnExit();
		}
		File p12 = new File(dir, name + ".p12");
		// The existing file acts as the cache, so keytool runs once per name per JVM.
		if (!p12.isFile()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pvm",
					"-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "3650", "-storetype",
					"PKCS12", "-keystore", p12.getPath(), "-storepass", "secret", "-keypass", "secret", "-dname",
					"CN=" + name + ", O=Test, C=NL").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start()
					.waitFor();
			File cer = new File(dir, name + ".cer");
			// The certificate is read back from the new keystore, so keytool must have finished:
			// waitFor ensures that.
			Files.write(cer.toPath(), new DefaultKeystore(p12.getPath(), "secret").getCertificate().getEncoded());
			p12.deleteOnExit();
			cer.deleteOnExit();
		}
		return new DefaultKeystore(p12.getPath(), "secret");
	}

	public static File file(String name) {
		return new File(dir, name);
	}
}
