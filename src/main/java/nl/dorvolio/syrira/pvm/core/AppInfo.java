/*
 * Mutable holder of the name and version, defaulting to "PVM" and "1.0" until set; a copied wizard
 * state shares the same instance.
 */
package nl.dorvolio.syrira.pvm.core;

/**
 * Application name and version.
 */
public class AppInfo {

	private String appName = "PVM";
	private String appVersion = "1.0";

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
