package nl.syrira.core.util.http;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Factory for Apache HttpClient clients that honour the JVM's standard proxy settings (http(s).proxyHost/Port,
 * http.nonProxyHosts) and TLS settings (javax.net.ssl.trustStore ...).
 */
public class HttpProxyClient {

	/** @return a new client built from the system properties. */
	public CloseableHttpClient createHttpClient() {
		return HttpClients.custom().useSystemProperties().build();
	}
}
