/* Stand-in of RuneLite's ExternalPluginManager: the plugins that RuneLite.main loads as builtins. */
package net.runelite.client.externalplugins;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.runelite.client.plugins.Plugin;

public final class ExternalPluginManager
{
	private static final Set<Class<? extends Plugin>> BUILTIN = new LinkedHashSet<>();

	private ExternalPluginManager()
	{
	}

	@SafeVarargs
	public static void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		BUILTIN.addAll(List.of(plugins));
	}

	public static List<Class<? extends Plugin>> builtins()
	{
		return new ArrayList<>(BUILTIN);
	}
}
