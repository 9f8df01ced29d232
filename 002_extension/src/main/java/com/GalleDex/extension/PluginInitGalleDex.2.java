package com.galledex.extension;

import com.rapidminer.gui.MainFrame;

/**
 * Holds the plugin lifecycle hooks; every hook here is empty.
 */
public final class PluginInitGalleDex {
	
	/**
	 * Private, so this static holder cannot be instantiated.
	 */
	private PluginInitGalleDex(){
		
	}

    public static void initPlugin() {

    }

    public static void initGui(final MainFrame mainFrame) {
    	
        
    }
    
    public static void initFinalChecks() {
        
    }
    
    public static void initPluginManager() {
    	
    	
    }

}
