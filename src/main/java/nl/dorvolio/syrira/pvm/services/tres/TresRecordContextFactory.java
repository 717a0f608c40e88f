package nl.dorvolio.syrira.pvm.services.tres;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.syrira.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.syrira.core.util.http.HttpProxyClient;

/**
 * Creates record contexts that hold TRES tokens and give back their plain texts: the first getValue after a
 * change decrypts all tokens set so far in one TRES exchange. A value that could not be decrypted reads as
 * "[TRES-ERROR:code]_message".
 */
public class TresRecordContextFactory implements PseudonimizationRecordContextFactory {
	private TresCredentialsBean credentials;
	private HttpProxyClient httpProxyClientFactory;

	@Override
	public PseudonimizationRecordContext createRecordContext() {
		return new TresRecordContext();
	}

	public void setCredentials(TresCredentialsBean credentials) {
		this.credentials = credentials;
	}

	public void setHttpProxyClientFactory(HttpProxyClient httpProxyClientFactory) {
		this.httpProxyClientFactory = httpProxyClientFactory;
	}

	private class TresRecordContext extends DefaultPseudonimizationRecordContext {
		private final Map<String, String> tokens = new LinkedHashMap<String, String>();
		private Map<String, String> plain;

		@Override
		public void setValue(String label, String value) {
			super.setValue(label, value);
			tokens.put(label, value);
			plain = null;
		}

		@Override
		public String getValue(String label) {
			if (plain == null && !tokens.isEmpty()) {
				String data = credentials.asRequestPostData() + TresPost.values(tokens.values());
				plain = TresPost.exchange(httpProxyClientFactory, credentials.getTresDecryptionURL(), data, tokens.keySet());
			}
			return plain == null ? null : plain.get(label);
		}
	}
}
