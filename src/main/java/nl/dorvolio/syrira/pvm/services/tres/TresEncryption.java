package nl.dorvolio.syrira.pvm.services.tres;

import java.util.Map;

import nl.syrira.core.util.http.HttpProxyClient;

/**
 * One TRES encryption exchange, done in the constructor: each input value becomes a token "3::..." or an error
 * "[TRES-ERROR:code]_message" under the same key.
 */
class TresEncryption extends TresPost {
	Map<String, String> result;
	String[] tresErrors;

	TresEncryption(Map<String, String> input, boolean salted, boolean withSI, TresCredentialsBean credentials,
			HttpProxyClient factory) {
		String data = credentials.asRequestPostData() + "&salted=" + salted + "&si=" + withSI + values(input.values());
		result = exchange(factory, credentials.getTresEncryptionURL(), data, input.keySet());
		tresErrors = errors(result);
	}

	Map<String, String> getResult() {
		return result;
	}
}
