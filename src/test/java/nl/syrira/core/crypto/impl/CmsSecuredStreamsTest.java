/*
 * Round-trips a small document through CmsSecuredOutputStream, signed with one test keystore and
 * encrypted for two certificates. It then opens the result with each recipient's keystore and
 * checks the content and the signer. Opening fails with an IOException for a keystore that is not
 * a recipient and for data that is not CMS at all.
 */
package nl.syrira.core.crypto.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class CmsSecuredStreamsTest {

	@Test
	public void signsEnvelopesAndOpensForEachRecipient() throws Exception {
		DefaultKeystore mediq = KeytoolP12.get("mediq");
		DefaultKeystore hospital = KeytoolP12.get("hospital");
		// The one-element array lets the anonymous sink record that closing the CMS stream also
		// closes the stream it wraps.
		final boolean[] closed = new boolean[1];
		ByteArrayOutputStream sink = new ByteArrayOutputStream() {
			public void close() {
				closed[0] = true;
			}
		};
		CmsSecuredOutputStream out = new CmsSecuredOutputStream(sink, mediq, new Certificate[] {
				hospital.getCertificate(), mediq.getCertificate() });
		byte[] plain = "<mediq format=\"1.0\"/>".getBytes("UTF-8");
		out.write(plain);
		out.close();
		assertTrue(closed[0]);
		for (DefaultKeystore reader : new DefaultKeystore[] { hospital, mediq }) {
			CmsSecuredInputStream in = new CmsSecuredInputStreamFactory().openStream(
					new ByteArrayInputStream(sink.toByteArray()), reader);
			assertArrayEquals(plain, IOUtils.toByteArray(in));
			assertEquals(mediq.getCertificate(), in.findSigner());
		}
		assertFails(sink.toByteArray(), KeytoolP12.get("stranger"), "not encrypted for CN=stranger");
		assertFails(plain, hospital, "Cannot open CMS data");
	}

	private void assertFails(byte[] data, DefaultKeystore keystore, String message) {
		try {
			new CmsSecuredInputStreamFactory().openStream(new ByteArrayInputStream(data), keystore);
			// Reaching this line means the stream opened, so the test fails.
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
