package nl.dorvolio.syrira.pvm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Access to the property files in the app data dir: the system property {@code pvm.appDataDir}, else
 * {@code ~/.syrira-pvm}. The user properties hold the PVG settings.
 */
public class PropertiesUtil {

	public static final String USER_PROPERTIES = "user.properties";
	public static final String PVG_URL = "pvg.url";
	public static final String PVG_TRY_TO_SEND = "pvg.tryToSend";

	private static final Logger LOGGER = Logger.getLogger(PropertiesUtil.class);

	/** This run's override of pvg.tryToSend; null follows the user properties. */
	private Boolean pvgTryToSend;

	public String getAppDataDir() {
		File dir = new File(System.getProperty("pvm.appDataDir", System.getProperty("user.home") + "/.syrira-pvm"));
		dir.mkdirs();
		return dir.getPath();
	}

	public File getPropertyFile(String fileName) {
		return new File(getAppDataDir(), fileName);
	}

	/**
	 * @return the properties of the file in the app data dir, or null when there is none
	 */
	public Properties loadProperties(String fileName) {
		File file = getPropertyFile(fileName);
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			LOGGER.warn("Could not read " + file + ": " + e.getMessage());
			return null;
		}
		return properties;
	}

	public boolean saveProperties(Properties properties, File file, String comment) {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, comment);
			return true;
		} catch (IOException e) {
			LOGGER.warn("Could not write " + file + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * @return the user properties, empty when there are none
	 */
	public Properties getUserProperties() {
		Properties properties = loadProperties(USER_PROPERTIES);
		return properties == null ? new Properties() : properties;
	}

	public String getUserProperty(String key) {
		return getUserProperties().getProperty(key);
	}

	public boolean isPvgTryToSend() {
		return pvgTryToSend != null ? pvgTryToSend : Boolean.parseBoolean(getUserProperty(PVG_TRY_TO_SEND));
	}

	/** Overrides PVG sending for this run. */
	public void setPvgTryToSend(boolean pvgTryToSend) {
		this.pvgTryToSend = pvgTryToSend;
	}

	/**
	 * Back to the user's PVG settings, the given defaults filling keys they lack (before the failure run).
	 * @return the PVG properties
	 */
	public Properties createPvgProperties(Properties defaults) {
		pvgTryToSend = null;
		Properties properties = getUserProperties();
		if (defaults != null) {
			for (String key : defaults.stringPropertyNames()) {
				if (!properties.containsKey(key)) {
					properties.setProperty(key, defaults.getProperty(key));
				}
			}
		}
		return properties;
	}
}
