/*
 * Mutable state for the settings view that talks to the remote service: connection settings, the
 * last data and response, timing and display flags. Credentials come from two sources. One is a
 * bean stored by setCredentials or createCredentials. The other is a set of separate username,
 * password, project, URL and domain fields, which wins whenever username and password are both
 * set. setData also derives the encrypted flag from the text it is given.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import nl.dorvolio.syrira.pvm.services.tres.TresCredentialsBean;

public class TRESInteractionModel {

	/**
	 * Cleared by setData and set only through setNewData.
	 */
	private boolean newData = false;
	private boolean encrypted = true;
	private String data;
	/**
	 * Starts as Ready so a response exists before any request has been made.
	 */
	private TresResponse lastResponse = new Ready();
	private TresCredentialsBean credentials;
	private String username;
	private char[] password;
	private String serverUrl;
	private String domain;
	private String project;
	private boolean withSearchImage = false;
	private boolean salted = true;
	/**
	 * Default batch size, used until setBatchSize replaces it.
	 */
	private int batchSize = 4096;
	private long lastDuration;
	private boolean showingDetails = false;

	public TRESInteractionModel() {
		super();
	}

	public void setCredentials(TresCredentialsBean credentials) {
		this.credentials = credentials;
	}

	/**
	 * A fresh bean is built from the separate fields on each call; otherwise the stored bean is
	 * returned, which may be null.
	 */
	public TresCredentialsBean getCredentials() {
		if (this.username != null && this.password != null)
		{
			TresCredentialsBean b = new TresCredentialsBean();
			b.setPassword(String.copyValueOf(password));
			b.setProject(this.project);
			b.setUsername(username);
			b.setServerUrl(serverUrl);
			b.setServer(domain);
			return b;
		}

		return credentials;
	}

	public TresResponse getLastResponse() {
		return lastResponse;
	}

	public void setLastResponse(TresResponse lastResponse) {
		this.lastResponse = lastResponse;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
		this.newData = false;
		// Null data keeps the previous flag; for example "a3::b" sets it true and "a2::b" sets it
		// false.
		if (data != null)
			encrypted = data.contains("3::");
	}

	public boolean hasNewData() {
		return newData;
	}

	public void setNewData(boolean nw) {
		newData = nw;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setSalted(boolean salted) {
		this.salted = salted;
	}

	public boolean isSalted() {
		return salted;
	}

	public void setWithSearchImage(boolean withSearchImage) {
		this.withSearchImage = withSearchImage;
	}

	public boolean isWithSearchImage() {
		return withSearchImage;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * A null string clears the password, but an empty string becomes an empty array, unlike the
	 * char[] overload, which clears on empty.
	 */
	public void setPassword(String password) {
		if (password == null)
			this.password = null;
		else
			this.password = password.toCharArray();
	}

	public void setPassword(char[] password) {
		if (password == null || password.length == 0)
			this.password = null;
		else {
			// Copied so that later changes to the caller's array do not alter the model.
			this.password = new char[password.length];
			System.arraycopy(password, 0, this.password, 0, password.length);
		}
	}

	/**
	 * Exact match ignoring case only, so a URL without the trailing slash gives false.
	 */
	public boolean isTRESProductionSyriRa() {
		return "https://production.service.example/".equalsIgnoreCase(serverUrl);
	}

	public boolean isTRESAcceptanceSyriRa() {
		return "https://acceptance.service.example/".equalsIgnoreCase(serverUrl);
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * Also copies project, URL and domain into the model's fields but not username or password, so
	 * getCredentials keeps returning this bean only while those two stay unset.
	 */
	TresCredentialsBean createCredentials(String un, String pw, String prj,
	 String domain, String url) {
		this.credentials = new TresCredentialsBean();
		this.credentials.setProject(prj);
		this.credentials.setServerUrl(url);
		this.credentials.setUsername(un);
		this.credentials.setServer(domain);
		this.credentials.setPassword(pw);
		this.project = prj;
		this.serverUrl = url;
		this.domain = domain;
		return this.credentials;
	}

	public void setLastDuration(long millis) {
		lastDuration = millis;
	}

	public long getLastDuration() {
		return lastDuration;
	}

	public String getProject() {
		return project;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isShowingDetails() {
		return showingDetails;
	}

	public void setShowingDetails(boolean showingDetails) {
		this.showingDetails = showingDetails;
	}


}
