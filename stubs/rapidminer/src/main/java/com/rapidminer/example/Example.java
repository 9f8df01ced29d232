/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.example;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of an example table, read and written through its attributes. A null attribute throws
 * NullPointerException.
 */
public class Example {

	private final Map<Attribute, Object> values = new HashMap<Attribute, Object>();

	/**
	 * The value as text (a number as its decimal form), or null when none is set.
	 */
	public String getNominalValue(Attribute attribute) {
		Object value = values.get(checked(attribute));
		return value == null ? null : value.toString();
	}

	/**
	 * The number, or NaN (RapidMiner's missing value) when none is set.
	 */
	public double getNumericalValue(Attribute attribute) {
		Object value = values.get(checked(attribute));
		return value == null ? Double.NaN : (Double) value;
	}

	public void setValue(Attribute attribute, String value) {
		values.put(checked(attribute), value);
	}

	public void setValue(Attribute attribute, double value) {
		values.put(checked(attribute), value);
	}

	private static Attribute checked(Attribute attribute) {
		if (attribute == null) {
			throw new NullPointerException("No such attribute");
		}
		return attribute;
	}
}
