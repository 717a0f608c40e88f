/*
 * Wraps another credentials bean: URL getters and credential setters pass straight to the
 * delegate, and the post data gains an on-behalf parameter. setDelegate must be called before any
 * of these overridden methods, since each one dereferences the delegate.
 */
package nl.dorvolio.syrira.pvm.services.tres;

import org.apache.commons.lang3.StringUtils;

public class TresOnbehalfWrapperBean extends TresCredentialsBean {
    private TresCredentialsBean delegate;
    private String onBehalf;
    @Override
    public String getTresDecryptionURL() {
        return getDelegate().getTresDecryptionURL();
    }
    @Override
    public String getTresEncryptionURL() {
        return getDelegate().getTresEncryptionURL();
    }
    @Override
    String asRequestPostData() {
        // A blank onBehalf adds nothing; otherwise "&oboun=" and its UTF-8 URL-encoded value are
        // appended, e.g. delegate data "a=1" and onBehalf "clerk" give "a=1&oboun=clerk".
        return getDelegate().asRequestPostData() + (StringUtils.isBlank(getOnBehalf()) ? "" : "&oboun=" + TresPost.toUTF8UrlEncoded(getOnBehalf())
            );
    }
    public void setDelegate(TresCredentialsBean delegate) {
        this.delegate = delegate;
    }
    public TresCredentialsBean getDelegate() {
        return delegate;
    }
    public String getOnBehalf() {
        return onBehalf;
    }
    /**
     * if the operation should be run on behalf of a different TRES-account.
     * @param onBehalf
     */
    public void setOnBehalf(String onBehalf) {
        this.onBehalf = onBehalf;
    }
    @Override
    public void setServer(String server) {
        getDelegate().setServer(server);
    }
    @Override
    public void setProject(String project) {
        getDelegate().setProject(project);
    }
    @Override
    public void setServerUrl(String serverUrl) {
        getDelegate().setServerUrl(serverUrl);
    }
    @Override
    public void setPassword(String password) {
        getDelegate().setPassword(password);
    }
    @Override
    public void setUsername(String username) {
        getDelegate().setUsername(username);
    }
}
