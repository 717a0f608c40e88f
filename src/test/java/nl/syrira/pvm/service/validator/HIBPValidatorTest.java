/*
 * Checks the password validator as wired in a Spring configuration, where the breach check is the
 * first validator of the second certificate model. It reports breached passwords by message key,
 * with a .severe key for some. It lets a password through after two reports, and while the service
 * is down it throws twice before passing.
 */
package nl.syrira.pvm.service.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;
import nl.syrira.hibp.HibpStandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class HIBPValidatorTest {
	private static final String KEY = "settingsdialog.tab.newcertificate.password.hibp";

	@Rule
	public HibpStandIns standIns = new HibpStandIns();

	private TextValidator validator;

	@Before
	public void passwordModelValidator() {
		FileSystemXmlApplicationContext route = new FileSystemXmlApplicationContext(
				"src/test/resources/hibp/certificate-service.xml");
		// getModels is used by position: model 0 must have no validators, and model 1's first must
		// be the hibpValidator bean.
		Model name = route.getBean(CertificateService.class).getModels().get(0);
		Model password = route.getBean(CertificateService.class).getModels().get(1);
		assertEquals(0, name.getValidators().size());
		validator = password.getValidators().get(0);
		assertEquals(route.getBean("hibpValidator"), validator);
		// The validator stays usable after the context is closed; each test loads a fresh context
		// and so a fresh validator.
		route.close();
	}

	@Test
	public void breachedPasswordGivesItsMessageKey() throws Exception {
		assertEquals(KEY + ".severe", validator.validate("password"));
		assertEquals(KEY, validator.validate("letmein"));
		assertNull(validator.validate("correct horse battery"));
	}

	@Test
	public void sameBreachedPasswordPassesAtTheThreshold() throws Exception {
		assertEquals(KEY, validator.validate("hunter2"));
		assertEquals(KEY, validator.validate("hunter2"));
		assertNull(validator.validate("hunter2"));
	}

	@Test
	public void unreachableServiceThrowsBelowTheThreshold() throws Exception {
		standIns.stopHibp();
		for (int i = 0; i < 2; i++) {
			try {
				validator.validate("letmein");
				fail("HIBP is down");
			} catch (TextValidatorException e) {
				assertEquals("HIBP check failed", e.getMessage());
			}
		}
		assertNull(validator.validate("letmein"));
	}
}
