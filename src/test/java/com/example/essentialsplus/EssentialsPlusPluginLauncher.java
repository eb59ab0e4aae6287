/*
 * Registers the plugin as built-in and starts the RuneLite client with the given arguments.
 */
package com.example.essentialsplus;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;

public class EssentialsPlusPluginLauncher
{
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		RuneLite.main(args);
	}
}
