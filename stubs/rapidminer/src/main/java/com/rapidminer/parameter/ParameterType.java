/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.parameter;

/**
 * A parameter's key, its default (null for none) and whether it may stay unset.
 */
public abstract class ParameterType {

	private final String key;
	private final String defaultValue;
	private boolean optional;

	protected ParameterType(String key, String defaultValue, boolean optional) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.optional = optional;
	}

	public String getKey() {
		return key;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	/**
	 * Expert parameters are only hidden in Studio's parameter panel, which the stand-in does not
	 * have.
	 */
	public void setExpert(boolean expert) {
	}
}
