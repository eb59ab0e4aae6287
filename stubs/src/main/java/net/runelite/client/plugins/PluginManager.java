/* Stand-in of RuneLite's PluginManager: creates a plugin in a child injector with the plugin as module, starts and stops it. */
package net.runelite.client.plugins;

import com.google.inject.Injector;

public final class PluginManager
{
	private PluginManager()
	{
	}

	public static Plugin loadPlugin(Injector parent, Class<? extends Plugin> type) throws Exception
	{
		Plugin plugin = type.getDeclaredConstructor().newInstance();
		plugin.injector = parent.createChildInjector(plugin);
		return plugin;
	}

	public static void startPlugin(Plugin plugin) throws Exception
	{
		plugin.startUp();
	}

	public static void stopPlugin(Plugin plugin) throws Exception
	{
		plugin.shutDown();
	}
}
