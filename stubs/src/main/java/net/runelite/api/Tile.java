/*
 * Stand-in for RuneLite's Tile: its world location and its paint or model, as the scene file gives them.
 */
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public class Tile
{
	private WorldPoint worldLocation;
	private SceneTilePaint sceneTilePaint;
	private SceneTileModel sceneTileModel;

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	public SceneTilePaint getSceneTilePaint()
	{
		return sceneTilePaint;
	}

	public SceneTileModel getSceneTileModel()
	{
		return sceneTileModel;
	}
}
