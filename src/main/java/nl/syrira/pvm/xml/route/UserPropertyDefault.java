/*
 * Fills in one user property only when it is absent. It reads the user properties and returns
 * early if the key is already there. Otherwise it adds the configured value and writes the whole
 * set back to the user properties file, throwing an IOException when saving reports failure.
 */
package nl.syrira.pvm.xml.route;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.service.controller.PostfixAction;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.apache.log4j.Logger;

/**
 * PostfixAction that sets a user property that is missing to its default value.
 */
public class UserPropertyDefault implements PostfixAction {

	private static final Logger LOGGER = Logger.getLogger(UserPropertyDefault.class);

	private PropertiesUtil propertiesUtil = new PropertiesUtil();
	private String key;
	private String value;

	@Override
	public void fix() throws Exception {
		Properties properties = propertiesUtil.getUserProperties();
		// A key that is present with any value, even an empty one, counts as set, so an existing
		// value is never overwritten.
		if (properties.containsKey(key)) {
			return;
		}
		properties.setProperty(key, value);
		File file = propertiesUtil.getPropertyFile(PropertiesUtil.USER_PROPERTIES);
		if (!propertiesUtil.saveProperties(properties, file, null)) {
			throw new IOException("Cannot set " + key + " in " + file);
		}
		LOGGER.info("Set missing user property " + key + "=" + value);
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
