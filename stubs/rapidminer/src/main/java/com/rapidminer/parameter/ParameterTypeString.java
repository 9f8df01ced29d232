/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.parameter;

public class ParameterTypeString extends ParameterType {

	public ParameterTypeString(String key, String description) {
		super(key, null, true);
	}

	public ParameterTypeString(String key, String description, String defaultValue) {
		super(key, defaultValue, true);
	}

	public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
		super(key, null, optional);
	}

	public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
		super(key, defaultValue, true);
	}
}
