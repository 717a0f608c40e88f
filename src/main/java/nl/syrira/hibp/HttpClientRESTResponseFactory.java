/*
 * Fetches a password range response through Apache HttpClient rather than URLConnection, and keeps
 * one client per thread, built on first use from the injected HttpProxyClient. create appends the
 * first prefixSize characters of the SHA-1 to the URL and rewraps IO and HTTP failures as
 * RuntimeException, which the inherited proxy fallback catches. Only status 200 yields a stream;
 * any other status has its body drained and becomes an IOException.
 */
package nl.syrira.hibp;

import java.io.IOException;
import java.io.InputStream;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpClientRESTResponseFactory extends RESTResponseFactory {
	public HttpClientRESTResponseFactory() {
		// Replaces the URLConnection agent string set by the superclass field initializer.
		this.userAgent = "Acme Client 4th gen[HttpClient]/0.6";
	}

	public HttpClientRESTResponseFactory(HttpProxyClient factory) {
		this();
		httpClientFactory = factory;
	}

	HttpProxyClient httpClientFactory;

	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	/**
	 * initialValue runs at a thread's first get, so the factory must be set before that thread's
	 * first request; a later setHttpClientFactory does not touch clients already created.
	 */
	private ThreadLocal<HttpClient> pooledClients = new ThreadLocal<HttpClient>() {
		@Override
		protected HttpClient initialValue() {
			return httpClientFactory.createHttpClient();
		};
	};

	@Override
	public InputStream create(String url, String passwordSHA1, int prefixSize) {
		try {
			return openViaClient(url + passwordSHA1.substring(0, prefixSize));
		} catch (IOException | HttpException e) {
			throw new RuntimeException(e);
		}
	}

	private InputStream openViaClient(String address) throws HttpException, IOException {
		int timeout = getConnectionTimoutMillis();
		HttpClient c = pooledClients.get();
		HttpGet getRequest = new HttpGet(address);

		getRequest.setHeader("User-Agent", userAgent);
		// One timeout covers the connect, the socket read and the wait for a pooled connection.
		RequestConfig requestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES)
				.setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build();
		getRequest.setConfig(requestConfig);
		HttpResponse response = c.execute(getRequest);
		int responseCode = response.getStatusLine().getStatusCode();
		if (responseCode == HttpStatus.SC_OK) {
			// The caller owns this stream and must close it to release the connection.
			return response.getEntity().getContent();
		} else {
			// Draining the body lets the connection be reused before the error is raised.
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException("Unexpected HTTP response: " + responseCode);
		}

	}
}
