package nl.dorvolio.syrira.pvm;

import java.util.Properties;

/**
 * Told about the application properties whenever they are (re)loaded.
 */
public interface PropertiesChangedListener {

	void notifyNewProperties(Properties properties);
}
