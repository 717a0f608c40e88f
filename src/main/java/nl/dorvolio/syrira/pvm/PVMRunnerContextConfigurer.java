package nl.dorvolio.syrira.pvm;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

/**
 * Hands the application properties to the beans of the runner's context that listen for them.
 */
public class PVMRunnerContextConfigurer {

	private PropertiesUtil propertiesUtil = new PropertiesUtil();

	/**
	 * Tells the listener the current user properties.
	 */
	public void bindPropertyChangeListener(PropertiesChangedListener listener) {
		listener.notifyNewProperties(propertiesUtil.getUserProperties());
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}
}
