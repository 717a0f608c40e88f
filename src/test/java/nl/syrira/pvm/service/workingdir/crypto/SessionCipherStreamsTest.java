/*
 * Checks two ways of encrypting a session stream: SessionCipherStreams, which needs only the
 * stream, and SessionBCCipherStreams, which also takes a file path. Text written through an
 * encrypting stream must read back through the matching decrypting stream, and the path variant
 * must fail to decrypt under another path.
 */
package nl.syrira.pvm.service.workingdir.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionCipherStreamsTest {
	private static final String TEXT = "<Record sourceRef=\"1\"><Data>geheim</Data></Record>";

	@BeforeClass
	public static void provider() {
		// Registered once for the class, before any stream is made.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Test
	public void whatIsWrittenEncryptedReadsBack() throws Exception {
		ByteArrayOutputStream jce = new ByteArrayOutputStream();
		try (OutputStream out = SessionCipherStreams.cipherEncryptOutputStream(jce)) {
			out.write(TEXT.getBytes(StandardCharsets.UTF_8));
		}
		// The bytes after the first 8 must not be the plain text.
		assertNotEquals(TEXT, new String(jce.toByteArray(), 8, jce.size() - 8, StandardCharsets.UTF_8));
		assertEquals(TEXT, new String(SessionCipherStreams.cipherDecryptInputStream(
				new ByteArrayInputStream(jce.toByteArray())).readAllBytes(), StandardCharsets.UTF_8));
		byte[] bc = bcEncrypted("/work/a_pvm.xml");
		assertEquals(TEXT, new String(SessionBCCipherStreams.cipherDecryptInputStream("/work/a_pvm.xml",
				new ByteArrayInputStream(bc)).readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void anotherPathDoesNotDecrypt() throws Exception {
		byte[] bc = bcEncrypted("/work/a_pvm.xml");
		// The IOException may come from opening the stream or from reading it.
		assertThrows(IOException.class, () -> SessionBCCipherStreams.cipherDecryptInputStream("/work/b_pvm.xml",
				new ByteArrayInputStream(bc)).readAllBytes());
	}

	private static byte[] bcEncrypted(String path) throws Exception {
		ByteArrayOutputStream bc = new ByteArrayOutputStream();
		// The bytes are taken only after the stream has been closed.
		try (OutputStream out = SessionBCCipherStreams.cipherEncryptOutputStream(path, bc)) {
			out.write(TEXT.getBytes(StandardCharsets.UTF_8));
		}
		return bc.toByteArray();
	}
}
