/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes, by name and value type, that an example set will have.
 */
public class ExampleSetMetaData extends MetaData {

	private final List<AttributeMetaData> attributes = new ArrayList<AttributeMetaData>();

	private ExampleSetMetaData() {
	}

	public ExampleSetMetaData(ExampleSet exampleSet) {
		for (Attribute attribute : exampleSet.getAttributes()) {
			addAttribute(new AttributeMetaData(attribute.getName(), attribute.getValueType()));
		}
	}

	public void addAttribute(AttributeMetaData attribute) {
		attributes.add(attribute);
	}

	/**
	 * The attribute of that name, or null.
	 */
	public AttributeMetaData getAttributeByName(String name) {
		for (AttributeMetaData attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public ExampleSetMetaData clone() {
		ExampleSetMetaData clone = new ExampleSetMetaData();
		clone.attributes.addAll(attributes);
		return clone;
	}
}
