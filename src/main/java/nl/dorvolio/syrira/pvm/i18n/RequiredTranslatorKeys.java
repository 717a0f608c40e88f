package nl.dorvolio.syrira.pvm.i18n;

import java.util.ArrayList;
import java.util.List;

/**
 * Translation keys that must be present.
 */
public class RequiredTranslatorKeys {

	private List<String> keys = new ArrayList<String>();

	public List<String> getKeys() {
		return keys;
	}

	public void setKeys(List<String> keys) {
		this.keys = keys;
	}
}
