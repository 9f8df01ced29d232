/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports.metadata;

/**
 * What is known of a port's data before the process runs.
 */
public abstract class MetaData {

	/**
	 * A copy that a rule may change without changing this one.
	 */
	@Override
	public abstract MetaData clone();
}
