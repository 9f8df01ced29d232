/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.example.table;

import com.rapidminer.example.Attribute;

public class AttributeFactory {

	public static Attribute createAttribute(String name, int valueType) {
		return new Attribute(name, valueType);
	}
}
