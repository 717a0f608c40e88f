package nl.syrira.hibp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import nl.syrira.core.util.http.HttpProxyClient;

import org.junit.Rule;
import org.junit.Test;

public class PasswordStatusTest {

	@Rule
	public HibpStandIns standIns = new HibpStandIns();

	@Test
	public void urlConnectionPathLooksUpTheRangeThroughTheProxy() {
		PasswordStatus listed = new PasswordStatus(PasswordStatus.stringToSHA1("password"));
		assertTrue(listed.isPowned());
		assertEquals(3861493, listed.getBreaches());
		PasswordStatus unlisted = new PasswordStatus(PasswordStatus.stringToSHA1("correct horse battery"));
		assertFalse(unlisted.isPowned());
		assertEquals(0, unlisted.getBreaches());
	}

	@Test
	public void unreachableServiceRaisesItsIOExceptionOnBothPaths() {
		standIns.stopHibp();
		String sha1 = PasswordStatus.stringToSHA1("password");
		for (IRESTResponseFactory factory : new IRESTResponseFactory[] { new RESTResponseFactory(),
				new HttpClientRESTResponseFactory(new HttpProxyClient()) }) {
			try {
				new PasswordStatus(sha1, factory.create(sha1));
				fail("HIBP is down");
			} catch (RuntimeException e) {
				// Both factories wrap the connection failure in a RuntimeException whose cause is
				// the IOException.
				assertTrue(String.valueOf(e), e.getCause() instanceof IOException);
			}
		}
	}

	@Test
	public void errorAnswersGiveTheirConnectionBack() {
		HttpClientRESTResponseFactory factory = new HttpClientRESTResponseFactory(new HttpProxyClient());
		String sha1 = PasswordStatus.stringToSHA1("password");
		// Six error answers in a row on one factory, then a normal lookup: that last lookup
		// succeeding shows the errors did not keep hold of their connections.
		for (int i = 0; i < 6; i++) {
			try {
				factory.create(factory.defaultHIBPUrl, sha1, 4);
				fail("a four character prefix is refused");
			} catch (RuntimeException e) {
				assertEquals("Unexpected HTTP response: 400", e.getCause().getMessage());
			}
		}
		assertEquals(3861493, new PasswordStatus(sha1, factory.create(sha1)).getBreaches());
	}
}
