/*
 * Opens a password range response over URLConnection, trying the proxy URL first and the public
 * range URL second. The first RuntimeException from the proxy is logged and turns the proxy off
 * for the rest of this instance's life. The request URL is the base URL plus the first prefixSize
 * characters of the hash, and one timeout applies to both connecting and reading.
 */
package nl.syrira.hibp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

class RESTResponseFactory implements IRESTResponseFactory {
	private static final Logger LOGGER = Logger.getLogger(RESTResponseFactory.class);

	String defaultHIBPUrl = "https://api.pwnedpasswords.com/range/";
	String proxyUrl = "https://hibp-proxy.example/hibp/range/";
	String userAgent = "Acme Client 4th gen[URLConnection]/0.6";
	private boolean useProxy = true;
	private int timeoutMs = 3000;

	@Override
	public InputStream create(String passwordSHA1) {
		
		if (useProxy) {
			try {
				return create(proxyUrl, passwordSHA1, PasswordStatus.DEFAULT_PREFIX_SIZE);
			} catch (RuntimeException rte) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Proxy URL " + proxyUrl + " access raised exception: " + rte.getMessage(), rte);
				} else {
					LOGGER.info("Proxy URL " + proxyUrl + " access raised exception: " + rte.getMessage());
				}
				// Never set back to true, so every later call goes straight to the public URL.
				useProxy = false;
			}
		}
		return create(defaultHIBPUrl, passwordSHA1, PasswordStatus.DEFAULT_PREFIX_SIZE);
	}

	public InputStream create(String url, String passwordSHA1, int prefixSize)

	{
		try {
			URL hibp = new URL(url + passwordSHA1.substring(0, prefixSize));
			URLConnection cnx = hibp.openConnection();
			cnx.setConnectTimeout(getConnectionTimoutMillis());
			cnx.setReadTimeout(getConnectionTimoutMillis());

			cnx.addRequestProperty("User-Agent", userAgent);
			// For HTTP, an error status surfaces here as IOException and is rewrapped below.
			return cnx.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected void setConnectionTimoutMillis(int millis) {
		timeoutMs = millis;
	}

	public int getConnectionTimoutMillis() {
		return timeoutMs;
	}
}
