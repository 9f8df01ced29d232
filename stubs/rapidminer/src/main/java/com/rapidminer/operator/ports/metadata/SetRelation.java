/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports.metadata;

/**
 * How the output's attributes relate to what the metadata lists; the stand-in lists them all.
 */
public enum SetRelation {
	EQUAL
}
