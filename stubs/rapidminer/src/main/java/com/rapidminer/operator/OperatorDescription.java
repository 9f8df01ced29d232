/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator;

/**
 * What the host knows of an operator from the extension's descriptor: here, its key.
 */
public class OperatorDescription {

	private final String key;

	public OperatorDescription(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
