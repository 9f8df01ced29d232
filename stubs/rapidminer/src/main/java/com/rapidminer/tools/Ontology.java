/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.tools;

/**
 * Value types of attributes.
 */
public class Ontology {

	public static final int NOMINAL = 1;
	public static final int NUMERICAL = 2;
	public static final int STRING = 5;
}
