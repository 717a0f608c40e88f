package nl.syrira.pvm.service.validator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.certificate.ModelType;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.hibp.HttpClientRESTResponseFactory;
import nl.syrira.hibp.PasswordStatus;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Validate a password that is typed during entry against the Have I Been Pwned database. It checks a SHA1-blinded variant of the password.
 * When a password is found, it will not accuse the user immediately, but raise an error the first time. Retrying the same password will
 * repeat this error a few times before letting go of it.
 */
public class HIBPValidator implements TextValidator
{
	private static final Logger LOGGER = Logger.getLogger(HIBPValidator.class);

	private String errorMessage = "settingsdialog.tab.newcertificate.password.hibp";
	private String severeMessageSuffix = ".severe";

	private boolean attachedToModel = false;

	/**
	 * Counts entries per password hash, both breaches and failed checks. Entries are only ever
	 * added.
	 */
	private Map<String, Integer> repeatedFailures = new ConcurrentHashMap<String, Integer>();
	/**
	 * With 4, the same breached password is rejected four times and accepted on the fifth entry.
	 * Zero or less always rejects.
	 */
	private int secretThreshold = 4;

	private HttpProxyClient httpClientFactory;
	private HttpClientRESTResponseFactory responseFactory;

	@Override
	public String validate(String input) throws TextValidatorException
	{
		if (StringUtils.isBlank(input))
		{
			return null;
		}
		String passwordSHA1 = null;
		try
		{
			passwordSHA1 = PasswordStatus.stringToSHA1(input);

			PasswordStatus status = getStatus(passwordSHA1);

			if (!status.isPowned())
			{
				// password is not a potential leak victim
				return null;
			}

			if (belowSecretRetrialThreshold(passwordSHA1))
			{
				// A key is returned, not text. At 100 breaches or more the suffix is added, giving
				// "settingsdialog.tab.newcertificate.password.hibp.severe".
				return errorMessage + (status.getBreaches() < 100 ? "" : severeMessageSuffix);
			}
			else
			{
				LOGGER.info("You must really like this password, letting you go ahead with it.");
				// password was given N times believing it was private
				// and has now been accepted by user
				return null;
			}
		}
		catch (Throwable cause)
		{
			// here we will also catch null pointers!
			if (belowSecretRetrialThreshold(passwordSHA1))
			{
				throw new TextValidatorException("HIBP check failed", cause);
			}
			else
			{
				LOGGER.info("Too bad we cannot reach HIBP, letting you use this password anyway");
				return null;
			}
		}
	}

	protected PasswordStatus getStatus(String passwordSHA1)
	{
		if (getRESTResponseFactory() == null)
		{
			return new PasswordStatus(passwordSHA1);
		}

		return new PasswordStatus(passwordSHA1, getRESTResponseFactory().create(passwordSHA1));
	}

	protected HttpClientRESTResponseFactory getRESTResponseFactory()
	{
		if ((responseFactory == null) && (httpClientFactory != null))
		{
			responseFactory = new HttpClientRESTResponseFactory(httpClientFactory);
		}
		return responseFactory;
	}

	private boolean belowSecretRetrialThreshold(String passwordSHA1)
	{
		// null is always valid, only genuine HIBP breaches should be taken into account
		if ((passwordSHA1 == null) || (secretThreshold <= 0))
		{
			return true;
		}
		int current = repeatedFailures.getOrDefault(passwordSHA1, 0).intValue();
		repeatedFailures.put(passwordSHA1, current + 1);
		if (current < secretThreshold)
		{
			return true; // raising an error may prove this password is private
		}

		return false;
	}

	@Override
	public void setParameter(String parameter)
	{
		// no parameter used
	}

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	@Override
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * @param secretThreshold
	 *            the secretThreshold to set
	 */
	public void setSecretThreshold(int secretThreshold)
	{
		this.secretThreshold = secretThreshold;
	}

	/**
	 * @param severeMessageSuffix
	 *            the severeMessageSuffix to set
	 */
	public void setSevereMessageSuffix(String severeMessageSuffix)
	{
		this.severeMessageSuffix = severeMessageSuffix;
	}

	public void setCertificateService(CertificateService service)
	{
		if (attachedToModel)
		{
			throw new IllegalStateException("Already attached to model");
		}

		// Registers with every PASSWORD model. The guard only trips after at least one was found,
		// so a service without one can be set again.
		for (Model model : service.getModels())
		{
			if (model.getType() == ModelType.PASSWORD)
			{
				model.addValidator(this);
				attachedToModel = true;
			}
		}
	}

	/**
	 * @param httpClientFactory
	 *            the httpClientFactory to set
	 */
	public void setHttpClientFactory(HttpProxyClient httpClientFactory)
	{
		this.httpClientFactory = httpClientFactory;
	}
}
