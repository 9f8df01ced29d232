/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.parameter;

import com.rapidminer.operator.ports.InputPort;

/**
 * The name of an attribute of the example set at the given port.
 */
public class ParameterTypeAttribute extends ParameterType {

	public ParameterTypeAttribute(String key, String description, InputPort port,
			boolean optional, boolean expert) {
		super(key, null, optional);
	}
}
