/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.example;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The attributes that one example set shows, in the order they were added.
 */
public class Attributes implements Iterable<Attribute> {

	private final List<Attribute> attributes = new ArrayList<Attribute>();

	public void addRegular(Attribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * The attribute of that name, or null when this set shows none.
	 */
	public Attribute get(String name) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public Iterator<Attribute> iterator() {
		return attributes.iterator();
	}
}
