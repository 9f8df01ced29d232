package com.GalleDex.extension;

import com.rapidminer.gui.MainFrame;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.tools.ParameterService;
import com.rapidminer.tools.ResourceSource;
import com.rapidminer.tools.Tools;

/**
 * This class is the main entry to the extension. It registers the resource
 * source and the parameters that are not bound to any operator.
 * 
 */
public final class PluginInitGalleDex {

	private PluginInitGalleDex() {
	}

	public static void initPlugin() {
		// Registers the extension's resource folder so the host finds its resources. The two
		// preferences below are read by every operator under the keys "GalleDex.url" and
		// "GalleDex.token".
		Tools.addResourceSource(new ResourceSource(PluginInitGalleDex.class
				.getClassLoader(), "com/GalleDex/extension/"));
		// register GalleDex URL
		ParameterService.registerParameter(new ParameterTypeString(
				"GalleDex.url", "The server URL",
				"https://api.galledex.com"));
		// register GalleDex License key
		ParameterService.registerParameter(new ParameterTypeString(
				"GalleDex.token", "License key"));
	}

	public static void initPluginManager() {
	}

	public static void initGui(MainFrame mainframe) {
	}

	public static void initFinalChecks() {
	}

}
