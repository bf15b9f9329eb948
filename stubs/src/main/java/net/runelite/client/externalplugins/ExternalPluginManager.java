/*
 * Stand-in for RuneLite's ExternalPluginManager: remembers the plugin classes a development start loads.
 */
package net.runelite.client.externalplugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.runelite.client.plugins.Plugin;

public class ExternalPluginManager
{
	private static final List<Class<? extends Plugin>> builtinExternals = new ArrayList<>();

	@SafeVarargs
	public static void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		// Appends across calls; RuneLite's version replaces the earlier plugins.
		builtinExternals.addAll(Arrays.asList(plugins));
	}

	public static List<Class<? extends Plugin>> getBuiltinExternals()
	{
		return Collections.unmodifiableList(builtinExternals);
	}
}
