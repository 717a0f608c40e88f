/*
 * Returns the first argument that is not null, empty or whitespace-only, and otherwise a fallback.
 * For example, coalesce(null, " ", "x") gives "x", and coalesce() gives "".
 */
package nl.syrira.pvm.xml.route.qi;

import org.apache.commons.lang.StringUtils;

/**
 * Returns the first non-blank string
 * 
 * 
 */
public class CoalescingTool {

	public static String doWithDefault(String inCaseOfAllBlanks, String... strings) {
		// A varargs array passed explicitly as null yields the fallback instead of failing in the
		// loop.
		if (strings == null) {
			return inCaseOfAllBlanks;
		}
		for (String candidate : strings) {
			if (!StringUtils.isBlank(candidate)) {
				return candidate;
			}
		}
		return inCaseOfAllBlanks;

	}

	public String coalesce(String... strings) {
		return doWithDefault("", strings);
	}

	public String coalesceWithDefault(String defaultValue, String... strings) {
		return doWithDefault(defaultValue, strings);
	}

}
