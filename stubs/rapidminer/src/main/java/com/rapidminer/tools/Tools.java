/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.tools;

public class Tools {

	/**
	 * Studio's GUI takes icons and texts from the registered sources; the stand-in has no GUI.
	 */
	public static void addResourceSource(ResourceSource source) {
	}
}
