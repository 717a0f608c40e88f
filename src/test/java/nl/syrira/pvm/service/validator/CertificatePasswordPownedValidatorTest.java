/*
 * Checks the certificate password check against breach lookups provided by the HibpStandIns rule,
 * whose stopHibp makes later lookups fail. A breached password gives a non-fatal 1082 with the
 * breach count as content. Answers are cached, and a .hibp_prefix stamp file in pvm.appDataDir
 * holds FAIL on its second line when a lookup failed or its answer could not be cached.
 */
package nl.syrira.pvm.service.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.hibp.HibpStandIns;
import nl.syrira.hibp.PasswordStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificatePasswordPownedValidatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public HibpStandIns standIns = new HibpStandIns();

	private CertificatePasswordPownedValidator validator = new CertificatePasswordPownedValidator();

	@Before
	public void setUp() {
		// Each test gets its own temporary folder, so no stamp file carries over between tests.
		System.setProperty("pvm.appDataDir", tmp.getRoot().getPath());
		validator.setPropertiesUtil(new PropertiesUtil());
		validator.setHttpClientFactory(new HttpProxyClient());
	}

	@Test
	public void breachedPasswordGives1082WithItsCount() {
		ValidationDescription error = validator.validate("cert.p12", "password");
		assertEquals(1082, error.getCode());
		assertEquals("certificate.password.hibp", error.getErrorMsg());
		assertEquals("3861493", error.getContent());
		assertFalse(error.isFatal());
		// The last result is kept, and a passing call clears it again.
		assertSame(error, validator.getValidationError());
		assertNull(validator.validate("cert.p12", "correct horse battery"));
		assertNull(validator.getValidationError());
	}

	@Test
	public void cachedAnswerIsReusedUntilItExpiresThenAFailedLookupIsStampedAndPasses() throws Exception {
		assertEquals(1082, validator.validate("cert.p12", "letmein").getCode());
		// The lookup now fails, yet the cached answer for letmein, count 12, is still returned.
		standIns.stopHibp();
		assertEquals("12", validator.validate("cert.p12", "letmein").getContent());
		File stamp = new File(tmp.getRoot(), ".hibp_prefix");
		// Backdates the stamp by 9 days (777,600,000 ms). The cache has then expired, the lookup
		// fails, the password passes and FAIL is stamped.
		assertTrue(stamp.setLastModified(System.currentTimeMillis() - 9 * 24 * 3600 * 1000L));
		assertNull(validator.validate("cert.p12", "letmein"));
		assertEquals("FAIL", Files.readAllLines(stamp.toPath()).get(1));
	}

	@Test
	public void failedLookupOfAnotherPasswordDoesNotTakeTheCachedAnswer() {
		assertNull(validator.validate("cert.p12", "correct horse battery"));
		// The offline validator may not reuse the answer cached for another password, so it passes
		// letmein, which validator still rejects afterwards.
		CertificatePasswordPownedValidator offline = new CertificatePasswordPownedValidator() {
			@Override
			protected PasswordStatus getStatus(String passwordSHA1) {
				throw new IllegalStateException("offline");
			}
		};
		offline.setPropertiesUtil(new PropertiesUtil());
		assertNull(offline.validate("cert.p12", "letmein"));
		assertEquals(1082, validator.validate("cert.p12", "letmein").getCode());
	}

	@Test
	public void aBreachListThatCouldNotBeCachedIsStampedAsFailed() throws Exception {
		CertificatePasswordPownedValidator lostAfterLookup = new CertificatePasswordPownedValidator() {
			@Override
			protected PasswordStatus getStatus(String passwordSHA1) {
				// The lookup succeeds and only then does the service stop, so the result is still
				// 1082 but the stamp reads FAIL.
				PasswordStatus status = super.getStatus(passwordSHA1);
				standIns.stopHibp();
				return status;
			}
		};
		lostAfterLookup.setPropertiesUtil(new PropertiesUtil());
		lostAfterLookup.setHttpClientFactory(new HttpProxyClient());
		assertEquals(1082, lostAfterLookup.validate("cert.p12", "letmein").getCode());
		assertEquals("FAIL", Files.readAllLines(new File(tmp.getRoot(), ".hibp_prefix").toPath()).get(1));
	}
}
