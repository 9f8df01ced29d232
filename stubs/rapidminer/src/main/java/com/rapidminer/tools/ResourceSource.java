/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.tools;

/**
 * A folder, under a class loader, where Studio looks for an extension's resources.
 */
public class ResourceSource {

	public ResourceSource(ClassLoader loader, String prefix) {
	}
}
