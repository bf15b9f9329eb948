/*
 * Stand-in for RuneLite's PluginManager: creates a plugin in a child injector with the plugin as its module,
 * starts it (startUp, then the event bus) and stops it.
 */
package net.runelite.client.plugins;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import net.runelite.client.eventbus.EventBus;

@Singleton
public class PluginManager
{
	private final Injector injector;
	private final EventBus eventBus;

	@Inject
	PluginManager(Injector injector, EventBus eventBus)
	{
		this.injector = injector;
		this.eventBus = eventBus;
	}

	public Plugin loadPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException
	{
		Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
		plugin.injector = injector.createChildInjector(plugin);
		plugin.injector.injectMembers(plugin);
		return plugin;
	}

	public void startPlugin(Plugin plugin) throws Exception
	{
		plugin.startUp();
		eventBus.register(plugin);
	}

	public void stopPlugin(Plugin plugin) throws Exception
	{
		eventBus.unregister(plugin);
		plugin.shutDown();
	}
}
