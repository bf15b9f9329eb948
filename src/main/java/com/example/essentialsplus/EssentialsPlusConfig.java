/*
 * Declares the plugin's user settings under the group key essentialsplus, where the client backs
 * each default method with a stored value and returns the coded default until the user changes it.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * Every keyName here is stored under this group name, so renaming it would stop saved user values
 * from being found.
 */
@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
	@ConfigItem(
		keyName = "knownTileMemory",
		name = "Known tile memory",
		description = "Remember every map tile seen and draw it beyond the loaded scene"
	)
	default boolean knownTileMemory()
	{
		return true;
	}

	@ConfigItem(
		keyName = "knownTileNearDistance",
		name = "Tile detail distance",
		description = "Within this many tiles remembered tiles are drawn one by one (0 - 300)"
	)
	default int knownTileNearDistance()
	{
		return 90;
	}

	@ConfigItem(
		keyName = "knownTileMediumDistance",
		name = "Chunk detail distance",
		description = "Within this many tiles remembered 16x16 chunks are drawn, beyond it 128x128 blocks (up to 6000)"
	)
	default int knownTileMediumDistance()
	{
		return 600;
	}
}
