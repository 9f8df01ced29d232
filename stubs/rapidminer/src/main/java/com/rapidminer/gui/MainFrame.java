/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.gui;

/**
 * Studio's main window. The stand-in has no GUI, so the host never calls initGui with one.
 */
public class MainFrame {
}
