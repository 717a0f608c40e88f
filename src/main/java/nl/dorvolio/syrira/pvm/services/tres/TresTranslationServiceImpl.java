/*
 * Encrypts values in two passes: a TresEncryption with the encrypt credentials, then a second
 * TresEncryption over that result with the translate credentials. The credential and HTTP client
 * setters also keep their values in this class's fields so the two-pass post can pass them on.
 */
package nl.dorvolio.syrira.pvm.services.tres;

import java.util.Map;

import nl.syrira.core.util.http.HttpProxyClient;

public class TresTranslationServiceImpl extends TresEncryptionService {
    private TresCredentialsBean encryptCredentials;
    private TresCredentialsBean translateCredentials;
    private HttpProxyClient httpClientFactory;

    @Override
    public Map<String, String> encrypt(Map<String, String> input, boolean salted, boolean withSI) {
        TresEncryption tres = new TresEncryptThenTranslatePost(input, salted, withSI, encryptCredentials, translateCredentials,
            httpClientFactory);
        return tres.getResult();
    }
    static class TresEncryptThenTranslatePost extends TresEncryption {
        public TresEncryptThenTranslatePost(Map<String, String> input, boolean salted, boolean withSI,
                TresCredentialsBean encryptCredentials, TresCredentialsBean translateCredentials,
                HttpProxyClient factory) {
            // encrypt
            super(input, false, true, encryptCredentials, factory);
            // The first pass always runs unsalted with withSI true; the caller's salted and withSI
            // flags apply only to the translation. If the first pass reports any error, its own
            // result is kept and no translation is tried.
            if (tresErrors.length == 0) {
                // translate
                Map<String, String> intermediates = result;
                TresEncryption translation = new TresEncryption(intermediates, salted, withSI, translateCredentials, factory);
                result = translation.result;
            }
        }
    }

    @Override
    public void setCredentials(TresCredentialsBean credentials) {
        super.setCredentials(credentials);
        this.encryptCredentials = credentials;
    }
    public void setTranslateCredentials(TresCredentialsBean translateCredentials) {
        this.translateCredentials = translateCredentials;
    }

    @Override
    public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
        super.setHttpClientFactory(httpClientFactory);
        this.httpClientFactory = httpClientFactory;
    }
}
