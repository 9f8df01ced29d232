/*
 * Holds four static hook methods, all with empty bodies, and a private constructor so that no
 * instance can be made.
 */
package com.GalleDex.extension;

import com.rapidminer.gui.MainFrame;

public final class PluginInitGalleDex
{
  private PluginInitGalleDex() {}

  public static void initPlugin() {}

  public static void initGui(MainFrame mainframe) {}

  public static void initFinalChecks() {}

  public static void initPluginManager() {}
}
