package nl.dorvolio.syrira.pvm.services.tres;

public class TresTranslateWrapperBean extends TresOnbehalfWrapperBean {
    /**
     * This field hides the parent's. Overriding the delegate accessors lets the parent's
     * forwarding methods reach it through getDelegate().
     */
    private TresCredentialsBean delegate;
    private String channel;
    /**
     * configurable, "/encryptpost" as default that will be replaced by {@link #urlReplaceWithPattern} in the delegate encryption url
     */
    private String urlFindPattern = "/encryptpost";
    /**
     * configurable, "/translatepost" as default that will replace the {@link #urlFindPattern} in the delegate encryption url
     */
    private String urlReplaceWithPattern = "/translatepost";
    @Override
    String asRequestPostData() {
        // Parent post data, including any "oboun", comes first. "cn" is always appended.
        return super.asRequestPostData() + "&cn=" + TresPost.toUTF8UrlEncoded(getChannel())
            ;
    }
    @Override
    public String getTresEncryptionURL() {
        // Only the encryption URL is rewritten. The decryption URL passes through unchanged.
        return rewriteUrl(delegate.getTresEncryptionURL());
    }
    protected String rewriteUrl(String url) {
        // replaceFirst treats the find pattern as a regular expression and changes only the first
        // match. Example: ".../encryptpost" becomes ".../translatepost".
        return url.replaceFirst(urlFindPattern, urlReplaceWithPattern);
    }
    @Override
    public void setDelegate(TresCredentialsBean delegate) {
        this.delegate = delegate;
    }
    @Override
    public TresCredentialsBean getDelegate() {
        return delegate;
    }
    /**
     * the TRES channel that identifies the target system to which inputs are translated.
     * @param channel
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }
    public String getChannel() {
        return channel;
    }

    public void setUrlFindPattern(String urlFindPattern) {
        this.urlFindPattern = urlFindPattern;
    }
    public void setUrlReplaceWithPattern(String urlReplaceWithPattern) {
        this.urlReplaceWithPattern = urlReplaceWithPattern;
    }
}
