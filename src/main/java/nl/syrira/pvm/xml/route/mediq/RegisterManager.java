package nl.syrira.pvm.xml.route.mediq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.PropertiesChangedListener;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextValidator;
import nl.syrira.core.crypto.impl.CmsSecuredInputStream;
import nl.syrira.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.syrira.core.crypto.impl.DefaultKeystore;
import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;

/**
 * Managing local MediQ inclusion register setup/cache. Local cache content refreshed from Network location or URL
 * specified by properties on initialization.
 */
public class RegisterManager implements PseudonimizationRecordContextValidator, PropertiesChangedListener {

	private static final Logger LOG = Logger.getLogger(RegisterManager.class);

	/**
	 * 60,000 ms. With the default threshold of 60 minutes, data younger than 3,600,000 ms is not
	 * refreshed.
	 */
	private static final long ONE_MINUTE_MILLIS = 1000 * 60;
	private static final String P12_FILE_PROPERTY = "pvg.p12file";
	private static final String P12_PASSWORD_PROPERTY = "pvg.p12password";

	/** Ready to query once setup. */
	private MediqInclusionRegister register;

	/** Local cache, reference to it retained if available, not thereafter. */
	private File local;

	/** Signer of cached data. */
	private Certificate signer;

	/** Location of data if no local cache yet. */
	private String factoryDefaultUrl;

	/** MediQ inclusion methode selector. */
	private String selector;

	/** Providing filesystem for properties and cache. */
	private PropertiesUtil propertiesUtil;

	/** If configured (optional) used to register as properties change listener. */
	private PVMRunnerContextConfigurer contextConfigurer;

	/** Creating validation descriptions. */
	private ValidationDescriptionFactory descrFactory;

	/**
	 * Defaults for the validation description returned by beforeFirstRecord when no header could
	 * be loaded.
	 */
	private int initFailureCode = 1301;
	private String initFailureMsg = "Inclusieregister kon niet worden ingelezen.";
	private String initFailureReason;
	private boolean initFailureFatal = true;

	private int outOfDateCode = 1302;
	private String outOfDateMsg = "Inclusieregister niet langer geldig.";
	private boolean outOfDateFatal = true;

	/** Must download default data if available in network, if missing file will fail. */
	private HttpProxyClient httpProxyClient;

	/** Used to locate key used itf file is encrypted. */
	private String keyStoreFilePath;

	/** How to get access to it. */
	private String keyStorePassword;

	/** Whether the register is initialized before the first record. */
	private boolean initializeOnFirstRecordEnabled = true;

	/** Minimum age of the local cache before an update is attempted. */
	private long cacheAgeThresholdInMinutes = 60;

	/**
	 * Attempt to get data from local cache, falling back on resorting to factory defaults if available, trying to
	 * update the cache.
	 * 
	 * On failure set message needed for errors.
	 */
	public void initializeRegister() {
		// Cleared on every initialization. Only a failed factory default load sets it again, to
		// that exception's message.
		initFailureMsg = null;

		// The local cache is tried first. Factory defaults are used only if loading, updating or
		// validating the cache failed.
		Exception cacheFailure = attemptLocalCacheFirst();
		if (cacheFailure != null) {

			LOG.info(new StringBuilder("Factory default because: ").append(cacheFailure.getMessage()).toString());
			thenResortToFactoryDefaults();
		}
	}

	/**
	 * Resetting cache if present.
	 */
	public void purgeCache() {
		// Only the data file is deleted; mediq-cache.properties stays and still names it.
		Properties cacheProps = loadCacheProperties();
		if (cacheProps == null) {
			LOG.info("No cache to purge.");
		} else {
			String filename = cacheProps.getProperty("file");
			if (filename != null) {
				LOG.info(new StringBuilder("Removing ").append(filename).toString());

				File cache = new File(filename);
				if (!cache.exists() || !cache.isFile() || !cache.canWrite()) {
					LOG.error(new StringBuilder("Cannot delete ").append(cache.getPath()).append(" exist=")
							.append(cache.exists()).append(", file=").append(cache.isFile())
							.append(", writable=").append(cache.canWrite()).toString());

				} else {
					if (!cache.delete()) {
						LOG.error(new StringBuilder("Failed to delete ").append(cache.getPath()).toString());
					}
				}
			}
		}
		// Reset even when nothing was deleted, so later checks and signer lookups do not reuse the
		// purged file.
		local = null;
		signer = null;
	}

	/**
	 * Should be called after <code>initializeRegister</code>.
	 * 
	 * @return <code>null</code> on failure or signer of successful cache content load.
	 */
	public Certificate getSigner() {
		return signer;
	}

	/**
	 * @return Current selector used to open/parse mediQ content.
	 */
	public String getSelector() {
		return selector;
	}

	/**
	 * Optionally making sure local cache is taken first, if present.
	 * 
	 * @return Failure as exception, at success <code>null</code>.
	 */
	private Exception attemptLocalCacheFirst() {
		if (localCachePresent()) {
			InputStream is = null;

			try {
				is = fromCache();
				int count = register.loadData(is, selector);
				LOG.debug(new StringBuilder("Read ").append(count).append(" from cache.").toString());
				// Closing a decrypting stream also records its signer, so close must run before
				// the stream is dropped.
				close(is);

				// A true result means a new file was downloaded and the properties point at it, so
				// the register is reloaded from there.
				if (updateCache()) {
					is = fromCache();
					count = register.loadData(is, selector);
					LOG.debug(new StringBuilder("Read ").append(count).append(" after update cache.").toString());
					close(is);
				}

				// Validity is checked after a possible update, so a fresh download can replace
				// expired cached content.
				requireValid(register);
				return null;

			} catch (Exception e) {

				try {
					// Any failure purges the cache so the next initialization does not retry the
					// same data. Purge errors are only logged so the original failure is returned.
					purgeCache();
				} catch (RuntimeException rte) {
					LOG.warn(new StringBuilder("Ignoring exception during cache purge: ").append(rte.getMessage())
							.toString());
				}
				return e;
			}
		}
		// A missing cache is reported as a failure so the caller resorts to factory defaults.
		return new RuntimeException("No local cache");
	}

	/**
	 * Attempt to open data from resource, load it, and then attempt to update local cache.
	 */
	private void thenResortToFactoryDefaults() {
		InputStream is = null;
		int attempts = 0;

		// At most two attempts. For a file URL, attempt 0 decrypts and attempt 1 reads plain;
		// other URLs are downloaded on both attempts. After a second failure the message is kept
		// and no cache update is tried.
		while (true) {
			try {
				is = fromDefault(attempts);
				int count = register.loadData(is, selector);
				LOG.debug(new StringBuilder("Read ").append(count).append(".").toString());
				close(is);

			} catch (Exception e) {
				if (attempts > 0) {
					LOG.warn("Register initialization failure", e);
					initFailureMsg = e.getMessage();
					return;
				}

				LOG.info(new StringBuilder("Attempt ").append(attempts).append(" failed: ").append(e.getMessage())
						.append(", retrying...").toString());
				attempts += 1;
				continue;
			}
			break;
		}

		// The cache update runs only after defaults loaded. Its failure is logged, and the already
		// loaded default data stays in use.
		try {
			if (updateCache()) {
				is = fromCache();
				int count = register.loadData(is, selector);
				LOG.debug(new StringBuilder("Read ").append(count).append(" after update.").toString());
				close(is);
			}
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.warn(new StringBuilder("Updating local cache failed: ").append(e.getMessage()).toString(), e);
			} else {
				LOG.warn(new StringBuilder("Updating local cache failed: ").append(e.getMessage()).toString());
			}
			return;
		}
	}

	/**
	 * Are we ready for service or keep calm and let's wait a good day or so.
	 */
	private void requireValid(MediqInclusionRegister fromCache) {
		Date now = new Date();

		// Throws when now is before validFrom or after invalidAfter. The caller catches this and
		// purges the cache.
		if (fromCache.getHeaderInformation().getValidFrom().after(now)) {
			throw new RuntimeException(
					new StringBuilder("Not yet valid.(").append(fromCache.getHeaderInformation()).append(")")
							.toString());
		}

		if (fromCache.getHeaderInformation().getInvalidAfter().before(now)) {
			throw new RuntimeException(
					new StringBuilder("Cache content expired. (").append(fromCache.getHeaderInformation()).append(
							")")
							.toString());
		}
	}

	/**
	 * @param attempt <code>0</code> to open a file resource with decryption, otherwise plain.
	 * @return File resource or URL contents.
	 * @throws IOException If I/O gone wrong.
	 */
	InputStream fromDefault(int attempt) throws IOException {

		URI url;
		try {
			url = new URI(factoryDefaultUrl);
		} catch (URISyntaxException e) {

			throw new IOException(new StringBuilder("Cannot handle URL").append(factoryDefaultUrl).toString(), e);
		}

		// File URLs are read in place and never copied into the cache. Any other scheme is
		// downloaded into a new cache file and opened from there.
		if ("file".equals(url.getScheme())) {
			if (attempt == 0) {
				LOG.debug("Trying with decryption");
				return wrapWithDecryption(url.toURL().openStream());
			}
			LOG.debug("Trying plain");
			return url.toURL().openStream();
		}

		if (downloadData(url)) {
			return fromCache();
		}
		throw new FileNotFoundException("Cannot load default.");
	}

	/**
	 * @param url resource to retrieve and make available as cache data
	 * @return <code>true</code> on success
	 * @throws IOException in case of failures
	 */
	boolean downloadData(URI url) throws IOException {
		if (httpProxyClient == null) {
			throw new IOException(
					new StringBuilder("Cannot download from ").append(url).append(" without HttpProxyClientFactory")
							.toString());
		}

		// Cache properties describing the downloaded file.
		Properties cacheProps = new Properties();
		cacheProps.setProperty("url", url.toString());
		// Downloaded data is always marked "syrira", so fromCache opens it through decryption.
		cacheProps.setProperty("protection", "syrira");

		// A new temp file in the app data directory for each download. The previous cache file is
		// removed by updateCache, not here.
		local = File.createTempFile("mediq-", ".bin", new File(propertiesUtil.getAppDataDir()));
		cacheProps.setProperty("file", local.toString());

		InputStream fromNet = null;
		OutputStream toFile = null;

		try {
			CloseableHttpClient client = httpProxyClient.createHttpClient();
			HttpGet method = new HttpGet(url);
			CloseableHttpResponse response = client.execute(method);

			// Only status 200 is accepted. The exception skips saving the properties, which keep
			// describing the previous file.
			if (response.getStatusLine().getStatusCode() != 200) {

				LOG.info(new StringBuilder("Failed to get data from url").append(url).append(", status: ")
						.append(response.getStatusLine()).toString());
				throw new IOException(
						new StringBuilder("Download failed: ").append(response.getStatusLine()).toString());
			}

			fromNet = response.getEntity().getContent();
			toFile = new FileOutputStream(local);
			IOUtils.copy(fromNet, toFile);

		} finally {
			if (toFile != null) {
				toFile.close();
			}
			if (fromNet != null) {
				fromNet.close();
			}
		}
		// The properties are written only after the full copy, so they never point at a partly
		// written file from a failed request.
		saveCacheProperties(cacheProps, "Register manager");
		return true;
	}

	/**
	 * @return <code>true</code> if enough configuration/data info present for successful opening of data.
	 */
	private boolean localCachePresent() {
		Properties cacheProps = loadCacheProperties();
		if (cacheProps == null) {
			return false;
		}

		// If the properties name no usable file, a file set earlier in this instance still counts
		// as present.
		if (cacheProps.getProperty("file") != null) {
			File data = new File(cacheProps.getProperty("file"));
			if (data.exists() && data.isFile()) {
				local = data;
			}
		}

		if (local != null && local.exists() && local.isFile()) {
			return true;
		}
		return false;
	}

	Properties loadCacheProperties() {
		return propertiesUtil.loadProperties("mediq-cache.properties");
	}

	Properties saveCacheProperties(Properties props, String comment) {
		propertiesUtil.saveProperties(props, new File(
				propertiesUtil.getAppDataDir(), "mediq-cache.properties"), comment);
		return props;
	}

	/**
	 * Open saved file data, according to <code>mediq-cache.properties</code> configuration.
	 * 
	 * @return Plain or decrypting input stream.
	 * @throws IOException I/O failure.
	 */
	InputStream fromCache() throws IOException {
		LOG.debug("Loading from cache");

		Properties cacheProps = loadCacheProperties();
		if (cacheProps.getProperty("file") != null) {
			File data = new File(cacheProps.getProperty("file"));
			// A missing protection entry means plain data. An unknown value falls through to
			// FileNotFoundException.
			String protection = cacheProps.getProperty("protection", "plaintext");

			if ("plaintext".equals(protection)) {
				LOG.debug(new StringBuilder("Plain data from file ").append(data.getPath()).toString());
				return new FileInputStream(data);
			}
			if ("syrira".equals(protection)) {
				LOG.debug(new StringBuilder("Encrypted data from file ").append(data.getPath()).toString());
				return wrapWithDecryption(new FileInputStream(data));
			}
		}
		throw new FileNotFoundException("Cache file not found (see mediq-cache.properties)");
	}

	/**
	 * @param rawStream containing encrypted data
	 * @return Inputstream accepting decrypted bits.
	 * @throws IOException if stream cannot be set up.
	 */
	protected InputStream wrapWithDecryption(InputStream rawStream) throws IOException {
		return new CmsSecuredInputStreamFactory().openStream(rawStream, new DefaultKeystore(keyStoreFilePath,
				keyStorePassword));
	}

	/**
	 * Based on local cache and hour threshold either keep still or download new data.
	 * 
	 * @return <code>true</code> if data has been updated.
	 * @throws MalformedURLException if cached content contains wrong URL
	 * @throws IOException if download fails
	 * @throws URISyntaxException if we don't know this type of url.
	 */
	boolean updateCache() throws MalformedURLException, IOException, URISyntaxException {
		Properties prev = loadCacheProperties();

		if (local == null) {
			LOG.warn("Updating cache without previous file.");

		} else {
			// Clamped to 0, so a file with a future timestamp counts as fresh.
			long millisAge = Math.max(0, System.currentTimeMillis() - local.lastModified());
			if (millisAge < cacheAgeThresholdInMinutes * ONE_MINUTE_MILLIS) {
				LOG.debug("Recently updated.");
				return false;
			}
		}

		// Use update location from loaded data if provided.
		String update = register.getHeaderInformation().getUpdateUrl();
		if (update == null) {
			LOG.debug("No update location in data.");
			update = prev == null ? null : prev.getProperty("url");
		}
		if (update == null) {
			LOG.warn("No update location.");
			return false;
		}
		try {
			// downloadData either returns true or throws, so reaching the next line means the new
			// file and properties are saved.
			downloadData(new URI(update));

			// Try to remove previous cache file if present.
			if (prev != null) {
				// prev was read before the download, so it names the now obsolete file.
				File old = new File(prev.getProperty("file", "mediq-wopper.bin"));
				LOG.debug(new StringBuilder("Obsolete previous cache file: ").append(old.getPath()).toString());

				if (!old.exists() || !old.canWrite()) {
					LOG.warn(new StringBuilder("Cannot delete ").append(old.getPath()).toString());
				} else {
					if (!old.delete()) {
						LOG.error(new StringBuilder("Failed to  delete ").append(old.getPath()).toString());
					}
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException rte) {
			throw rte;
		}
		return true;
	}

	private void close(InputStream is) throws IOException {

		// If encrypted with P7 we can as well get signing certificate.
		if (is instanceof CmsSecuredInputStream) {
			// With several loads in one initialization, the signer of the last decrypted stream is
			// kept.
			X509Certificate cert = ((CmsSecuredInputStream) is).findSigner();
			LOG.info(new StringBuilder("Register content signed by: ").append(cert.getSubjectDN()).toString());
			signer = cert;
		}
		is.close();
	}

	public void setFactoryDefaultUrl(String factoryDefaultUrl) {
		this.factoryDefaultUrl = factoryDefaultUrl;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public void setRegister(MediqInclusionRegister register) {
		this.register = register;
	}

	public void setPropertiesUtil(PropertiesUtil propUtil) {
		this.propertiesUtil = propUtil;
	}

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		// No per-record check; the register is only validated once in beforeFirstRecord.
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory descrFactory) {
		this.descrFactory = descrFactory;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {

		if (initializeOnFirstRecordEnabled) {
			initializeRegister();
		} else {
			LOG.debug("Not initializing register");
		}

		// A null header means no data was loaded.
		MediqHeaderBean header = register.getHeaderInformation();

		if (header == null) {

			return descrFactory.create(initFailureCode, null, initFailureMsg, initFailureReason, "",
					initFailureFatal, null);
		}
		// Expiry is checked again here because initialization can be disabled or may have fallen
		// back to defaults without a validity check. The date is given as dd-MM-yyyy.
		if (header.getInvalidAfter().before(new Date())) {

			return descrFactory.create(outOfDateCode, null, outOfDateMsg, new SimpleDateFormat("dd-MM-yyyy").format(
					header.getInvalidAfter()), "", outOfDateFatal, null);
		}
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	public void setInitializeOnFirstRecordEnabled(boolean initializeOnFirstRecordEnabled) {
		this.initializeOnFirstRecordEnabled = initializeOnFirstRecordEnabled;
	}

	/**
	 * Provide access to downloading data from the Internet.
	 * 
	 * @param httpProxyClient used to get data.
	 */
	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	public void setInitFailureCode(int initFailureCode) {
		this.initFailureCode = initFailureCode;
	}

	public void setInitFailureMsg(String initFailureMsg) {
		this.initFailureMsg = initFailureMsg;
	}

	public void setInitFailureReason(String initFailureReason) {
		this.initFailureReason = initFailureReason;
	}

	public void setInitFailureFatal(boolean initFailureFatal) {
		this.initFailureFatal = initFailureFatal;
	}

	public void setOutOfDateCode(int outOfDateCode) {
		this.outOfDateCode = outOfDateCode;
	}

	public void setOutOfDateMsg(String outOfDateMsg) {
		this.outOfDateMsg = outOfDateMsg;
	}

	public void setOutOfDateFatal(boolean outOfDateFatal) {
		this.outOfDateFatal = outOfDateFatal;
	}

	/**
	 * Grabbing p12 credentials from the new properties.
	 */
	@Override
	public void notifyNewProperties(Properties properties) {
		LOG.debug("Grabbing p12");

		// Missing properties set the credentials to null, replacing earlier values.
		String keyStoreFilePath = properties.getProperty(P12_FILE_PROPERTY);
		setKeyStoreFilePath(keyStoreFilePath);

		String keyStorePassword = properties.getProperty(P12_PASSWORD_PROPERTY);
		setKeyStorePassword(keyStorePassword);
	}

	public void setKeyStoreFilePath(String keyStoreFilePath) {
		this.keyStoreFilePath = keyStoreFilePath;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setCacheAgeThresholdInMinutes(long cacheAgeThresholdInMinutes) {
		this.cacheAgeThresholdInMinutes = cacheAgeThresholdInMinutes;
	}

	/**
	 * If available use to keep track of changing properties.
	 * 
	 * @param contextConfigurer configurer to use-
	 */
	public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer) {
		// Binds only when a different non-null configurer is given, so the same one is not bound
		// twice. Null is stored without any binding.
		if (contextConfigurer != null && this.contextConfigurer != contextConfigurer) {

			LOG.debug(new StringBuilder("Binding to ").append(contextConfigurer).append(" for property changes")
					.toString());
			contextConfigurer.bindPropertyChangeListener(this);
		}
		this.contextConfigurer = contextConfigurer;
	}
}
