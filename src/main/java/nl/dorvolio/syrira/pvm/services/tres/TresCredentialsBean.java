package nl.dorvolio.syrira.pvm.services.tres;

import org.apache.commons.lang3.StringUtils;

/**
 * Credentials and server of a TRES account: gives the encryption and decryption URLs and the credentials as
 * form-encoded POST data.
 */
public class TresCredentialsBean {
	private String username;
	private String password;
	private String project;
	private String server;
	private String serverUrl;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProject(String project) {
		this.project = project;
	}

	/** @param server the TRES domain */
	public void setServer(String server) {
		this.server = server;
	}

	/** @param serverUrl base URL of the TRES service, e.g. "https://tres.example/" */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getTresEncryptionURL() {
		return baseUrl() + "encryptpost";
	}

	public String getTresDecryptionURL() {
		return baseUrl() + "decryptpost";
	}

	private String baseUrl() {
		String url = StringUtils.defaultString(serverUrl);
		return url.endsWith("/") ? url : url + "/";
	}

	String asRequestPostData() {
		return "user=" + TresPost.toUTF8UrlEncoded(username) + "&password=" + TresPost.toUTF8UrlEncoded(password)
				+ "&project=" + TresPost.toUTF8UrlEncoded(project) + "&domain=" + TresPost.toUTF8UrlEncoded(server);
	}
}
