/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.example;

import com.rapidminer.example.table.ExampleTable;

import java.util.Iterator;

/**
 * The examples of a table, seen through this set's own list of attributes.
 */
public class ExampleSet implements Iterable<Example> {

	private final ExampleTable table;
	private final Attributes attributes = new Attributes();

	public ExampleSet(ExampleTable table) {
		this.table = table;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public ExampleTable getExampleTable() {
		return table;
	}

	public int size() {
		return table.getExamples().size();
	}

	@Override
	public Iterator<Example> iterator() {
		return table.getExamples().iterator();
	}

	/**
	 * Shares the table but not the attribute list, so an attribute added to the clone does not
	 * show on this set.
	 */
	@Override
	public Object clone() {
		ExampleSet clone = new ExampleSet(table);
		for (Attribute attribute : attributes) {
			clone.attributes.addRegular(attribute);
		}
		return clone;
	}
}
