/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.parameter;

/**
 * A choice among the given values; an editable one also takes a value typed in.
 */
public class ParameterTypeStringCategory extends ParameterType {

	private final String[] values;

	/**
	 * Without a default the user must choose.
	 */
	public ParameterTypeStringCategory(String key, String description, String[] values) {
		this(key, description, values, null, false);
	}

	public ParameterTypeStringCategory(String key, String description, String[] values,
			String defaultValue, boolean editable) {
		super(key, defaultValue, defaultValue != null);
		this.values = values;
	}

	/**
	 * The choices offered to the user.
	 */
	public String[] getValues() {
		return values;
	}
}
