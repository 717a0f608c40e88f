package nl.dorvolio.syrira.pvm.services.tres;

import java.util.Map;

import nl.syrira.core.util.http.HttpProxyClient;

/**
 * Encrypts values with the TRES service of the configured credentials.
 */
public class TresEncryptionService {
	private TresCredentialsBean credentials;
	private HttpProxyClient httpClientFactory;

	/**
	 * @return every input key mapped to its token "3::..." or to "[TRES-ERROR:code]_message"
	 */
	public Map<String, String> encrypt(Map<String, String> input, boolean salted, boolean withSI) {
		return new TresEncryption(input, salted, withSI, credentials, httpClientFactory).getResult();
	}

	public void setCredentials(TresCredentialsBean credentials) {
		this.credentials = credentials;
	}

	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}
}
