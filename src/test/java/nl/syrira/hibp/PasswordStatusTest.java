package nl.syrira.hibp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}
