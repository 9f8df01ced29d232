/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.example;

/**
 * A named column; its value type is one of the Ontology constants.
 */
public class Attribute {

	private final String name;
	private final int valueType;

	public Attribute(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public int getValueType() {
		return valueType;
	}
}
