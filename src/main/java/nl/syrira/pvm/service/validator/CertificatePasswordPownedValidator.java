/*
 * Checks a certificate password against breach data from a REST service, keyed by the password's
 * SHA-1, and keeps a two-file cache in the user directory. One file is a gzipped copy of the
 * service response, or a comment line for a clean password. The other is a stamp file holding the
 * status and a short password identifier. validate clears lastError and skips blank passwords or a
 * disabled check. Otherwise checkAndCacheHIBP asks recentlyChecked for a cached stream, or queries
 * the service and stores the result. Failures are caught, logged and answered with null, so a
 * failed check never rejects a password.
 */
package nl.syrira.pvm.service.validator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.hibp.HttpClientRESTResponseFactory;
import nl.syrira.hibp.PasswordStatus;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CertificatePasswordPownedValidator implements CertificateValidator
{
	private static final String HIBP_CACHE_FILENAME = ".hibp_cache.gz";
	private static final String HIBP_STAMP_FILENAME = ".hibp_prefix";
	private static final Logger LOGGER = Logger.getLogger(CertificatePasswordPownedValidator.class);
	private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
	// lifetime of the cached check in milliseconds (about eight days)
	private static final long TTL = 691198999L;

	/**
	 * code, errorMsg and fatal become the fields of the ValidationDescription built when the
	 * password is found breached.
	 */
	private int code = 1082;
	private String errorMsg = "certificate.password.hibp";
	private boolean fatal = false;
	private boolean enabled = true;

	private HttpProxyClient httpClientFactory;
	private HttpClientRESTResponseFactory responseFactory;
	private PropertiesUtil propertiesUtil;
	/**
	 * Set only when a breach is found and cleared at every validate call; getValidationError
	 * returns it.
	 */
	private ValidationDescription lastError = null;

	@Override
	public ValidationDescription validate(String certificatePath, String password)
	{
		// Cleared first so that a skipped or clean check does not leave an earlier password's
		// breach visible through getValidationError.
		lastError = null;
		if (skipCheckingHIBP(password))
		{
			return null;
		}

		return checkAndCacheHIBP(password);
	}

	/**
	 * Lookup the password in the result of a REST call to have I been PWNED. However, cache the results, and cache
	 * the fact that we have requested them in separate files. The cache times out after a couple of days.
	 */
	public ValidationDescription checkAndCacheHIBP(String password)
	{
		String passwordSHA1 = PasswordStatus.stringToSHA1(password);
		PasswordStatus passwordStatus = null;
		try
		{
			/*
			 * If we have a recently used cache it still contains the full data. Therefore we can check this with each
			 * password change without having a speed impact.
			 */
			InputStream recentLocalResponse = recentlyChecked(passwordSHA1);
			if (recentLocalResponse == null)
			{
				LOGGER.info("Checking password breaches on line...");
				passwordStatus = getStatus(passwordSHA1);
				// For a breached password, store makes a second create call to copy the raw
				// response into the cache.
				store(passwordSHA1, passwordStatus);
			}
			else
			{
				// The cached content is handed to PasswordStatus in place of a live response.
				passwordStatus = new PasswordStatus(passwordSHA1, recentLocalResponse);
			}

			if (!passwordStatus.isPowned())
			{
				return null;
			}
			// The breach count is passed as text, so 37 breaches gives the content "37".
			return lastError = createValidationDescription(code, errorMsg, String.valueOf(passwordStatus.getBreaches()),
					fatal);

		}
		catch (Throwable t)
		{
			// A FAIL stamp keeps the prefix "@", which never equals the four-character identifier,
			// so a later check goes online again while the cache file exists.
			storeFailureToCheck(passwordSHA1);

			LOGGER.info("Password not checked against breaches", t);
			return null;
		}
	}

	private boolean skipCheckingHIBP(String password)
	{
		// When enabled, only null, empty or whitespace passwords are skipped.
		if (enabled)
		{
			return StringUtils.isBlank(password);
		}

		LOGGER.info("Password not checked against breaches, the validation has been disabled.");
		return true;
	}

	private void storeFailureToCheck(String passwordSHA1)
	{
		storeStamp(passwordSHA1, false);
	}

	private void storeStamp(String passwordSHA1, boolean success)
	{
		if (propertiesUtil != null)
		{
			File dir = getUserDirectory();
			BufferedWriter w = null;

			try
			{
				w = new BufferedWriter(new FileWriter(new File(dir, HIBP_STAMP_FILENAME)));
				w.write("v2\n");
				if (success)
				{
					w.write("SUCCESS\n");
				}
				else
				{
					w.write("FAIL\n");
				}

				// time of log (for humans)
				w.write(new Date().toString() + "\n");

				w.write(System.currentTimeMillis() + "\n");
				// to recognise a password change
				w.write(passwordIdentifier(passwordSHA1) + "\n");
			}
			catch (Exception e)
			{
				LOGGER.warn("Failed to write " + HIBP_STAMP_FILENAME, e);
			}
			finally
			{
				IOUtils.closeQuietly(w);
			}
		}
	}

	private String passwordIdentifier(String value)
	{
		// A null hash falls back to the current date string, so its identifier cannot be
		// reproduced later.
		String s = value == null ? new Date().toString() : value;

		// Pads short input so that substring(0, 6) cannot throw; "abc" becomes "abc__oxoxo__".
		if (s.length() < 6)
		{
			s = s + "__oxoxo__";
		}
		// Only four characters of a hash go to disk, so two passwords that share them would also
		// share the cache.
		return PasswordStatus.stringToSHA1(s.substring(0, 6) + "73q2na0akd3" + s.substring(2, 4)).substring(0, 4);
	}

	private void store(String passwordSHA1, PasswordStatus passwordStatus)
	{
		if (propertiesUtil != null)
		{
			File dir = getUserDirectory();
			Writer w = null;
			// Stays true unless writing throws, which decides whether the stamp says SUCCESS or
			// FAIL.
			boolean written = true;

			try
			{
				w = new OutputStreamWriter(
						new GZIPOutputStream(new FileOutputStream(new File(dir, HIBP_CACHE_FILENAME))));
				if (passwordStatus.isPowned())
				{
					InputStream r = getRESTResponseFactory().create(passwordSHA1);
					IOUtils.copy(r, w, "UTF-8");
				}
				else
				{
					w.write("## good password, checked at " + new Date());
				}
			}
			catch (Exception e)
			{
				LOGGER.warn("Failed to write hibp_cache", e);
				written = false;
			}
			finally
			{
				IOUtils.closeQuietly(w);
			}

			// The stamp is written after the cache is closed, so its modification time dates the
			// cache.
			storeStamp(passwordSHA1, written);
		}

	}

	protected File getUserDirectory()
	{
		// Falls back to the app data directory when the properties file path has no parent.
		File dir = propertiesUtil.getPropertyFile(PropertiesUtil.USER_PROPERTIES).getParentFile();
		if (dir == null)
		{
			dir = new File(propertiesUtil.getAppDataDir());
		}
		return dir;
	}

	@Override
	public ValidationDescription getValidationError()
	{
		return lastError;
	}

	private ValidationDescription createValidationDescription(int code, String errorMsg, String content, boolean fatal)
	{
		return new ValidationDescription(code, "", errorMsg, content, "", fatal, "");
	}

	protected PasswordStatus getStatus(String passwordSHA1)
	{
		if (getRESTResponseFactory() == null)
		{
			// With no HTTP client configured, the status is built from the hash alone.
			return new PasswordStatus(passwordSHA1);
		}

		return new PasswordStatus(passwordSHA1, getRESTResponseFactory().create(passwordSHA1));
	}

	/**
	 * If this password has been checked recently, generate the previous response.
	 *
	 * @return the cached response, or null when a fresh check is needed
	 */
	private InputStream recentlyChecked(String passwordSHA1)
	{
		File dir = getUserDirectory();

		File f = new File(dir, HIBP_STAMP_FILENAME);
		File response = new File(dir, HIBP_CACHE_FILENAME);

		// Freshness comes from the stamp's modification time; a stamp written nine days ago is
		// older than TTL, so null is returned.
		if ((!f.exists()) || (!f.isFile()) || (!f.canRead())
				|| f.lastModified() <= System.currentTimeMillis() - TTL)
		{
			return null;
		}

		if (response.exists())
		{
			FileReader reader = null;
			try
			{
				reader = new FileReader(f);
				@SuppressWarnings("unchecked")
				List<String> contents = IOUtils.readLines(reader);
				String version = contents.get(0);
				String prefix = "@";
				// Stamps that are old-format, short or marked FAIL keep the prefix "@" and so
				// never match.
				if (version.equals("v2") && contents.size() > 4 && "SUCCESS".equals(contents.get(1)))
				{
					prefix = contents.get(4);
				}

				if (!passwordIdentifier(passwordSHA1).equals(prefix))
				{
					// previously checked for a different password, or the last check failed
					return null;
				}

				// The reader is closed in finally, but this gzip stream is returned open and the
				// caller owns it.
				return new GZIPInputStream(new FileInputStream(response));
			}
			catch (IOException e)
			{
				LOGGER.warn("Failed to read hibp_prefix", e);
				return null;
			}
			catch (Exception e)
			{
				LOGGER.debug("Failed to read hibp_prefix or _cache", e);
				return null;
			}
			finally
			{
				IOUtils.closeQuietly(reader);
			}
		}
		else
		{
			// A fresh stamp without a cache file yields a comment-only stream without checking the
			// identifier, so no online retry happens for any password until TTL passes.
			String message = "PREVIOUS ATTEMPTS FAILED, RETRYING AFTER "
					+ new Date(f.lastModified() + TTL);
			LOGGER.debug(message);

			return IOUtils.toInputStream("## " + message + "\n");
		}
	}

	HttpClientRESTResponseFactory getRESTResponseFactory()
	{
		// Built lazily and reused once a client is set; it stays null while httpClientFactory is
		// null.
		if ((responseFactory == null) && (httpClientFactory != null))
		{
			responseFactory = new HttpClientRESTResponseFactory(httpClientFactory);
		}
		return responseFactory;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil)
	{
		this.propertiesUtil = propertiesUtil;
	}

	public void setHttpClientFactory(HttpProxyClient httpClientFactory)
	{
		this.httpClientFactory = httpClientFactory;
	}

	/**
	 * The code, message and fatal setters affect only descriptions created after they are called.
	 */
	public void setCode(int code)
	{
		this.code = code;
	}

	public void setErrorMsg(String errorMsg)
	{
		this.errorMsg = errorMsg;
	}

	public void setFatal(boolean fatal)
	{
		this.fatal = fatal;
	}

}
