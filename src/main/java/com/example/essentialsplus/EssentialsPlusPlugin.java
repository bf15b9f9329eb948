/*
 * Plugin entry point that wires a tile-memory helper and its overlay into the client, both
 * supplied by Guice injection. startUp adds the overlay, registers the memory on the event bus,
 * then starts it, and shutDown undoes these steps in reverse order.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.google.inject.Inject;
import com.google.inject.Provides;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin
{
	@Inject
	private OverlayManager overlayManager;

	@Inject
	private EventBus eventBus;

	@Inject
	private KnownTileMemory knownTileMemory;

	@Inject
	private KnownTileOverlay knownTileOverlay;

	/**
	 * Guice calls this to supply EssentialsPlusConfig to injected classes, and ConfigManager
	 * returns an implementation backed by the stored settings.
	 */
	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}

	@Override
	protected void startUp()
	{
		overlayManager.add(knownTileOverlay);
		// The memory is not the plugin, so the client does not register its @Subscribe onGameTick.
		eventBus.register(knownTileMemory);
		knownTileMemory.start();
	}

	@Override
	protected void shutDown()
	{
		// Reverse order of startUp: the memory is stopped before it leaves the bus, and the
		// overlay is removed last.
		knownTileMemory.stop();
		eventBus.unregister(knownTileMemory);
		overlayManager.remove(knownTileOverlay);
	}
}
