/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.example.table;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.tools.Ontology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows that an example set and its clones share.
 */
public class ExampleTable {

	private final List<Example> examples = new ArrayList<Example>();

	/**
	 * A table of the given number of rows, with no values yet.
	 */
	public ExampleTable(int size) {
		for (int i = 0; i < size; i++) {
			examples.add(new Example());
		}
	}

	/**
	 * Adds a column; a numerical one reads 0 in every row until it is set.
	 */
	public void addAttribute(Attribute attribute) {
		if (attribute.getValueType() == Ontology.NUMERICAL) {
			for (Example example : examples) {
				example.setValue(attribute, 0);
			}
		}
	}

	public List<Example> getExamples() {
		return Collections.unmodifiableList(examples);
	}
}
