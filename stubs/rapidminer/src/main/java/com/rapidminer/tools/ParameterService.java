/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.tools;

import com.rapidminer.parameter.ParameterType;

import java.util.HashMap;
import java.util.Map;

/**
 * The preferences that extensions register, with the values the user sets in the Preferences
 * dialog. The stand-in has no dialog: a registered preference takes the system property of its
 * key (java -DGalleDex.token=...) if there is one, else its default.
 */
public class ParameterService {

	private static final Map<String, String> values = new HashMap<String, String>();

	public static void registerParameter(ParameterType type) {
		values.put(type.getKey(), System.getProperty(type.getKey(), type.getDefaultValue()));
	}

	public static void setParameterValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 * The value, or null for a preference that is unset or not registered.
	 */
	public static String getParameterValue(String key) {
		return values.get(key);
	}
}
