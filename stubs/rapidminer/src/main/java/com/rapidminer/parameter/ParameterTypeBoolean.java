/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.parameter;

public class ParameterTypeBoolean extends ParameterType {

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		super(key, String.valueOf(defaultValue), true);
	}
}
