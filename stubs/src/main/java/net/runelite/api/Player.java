/*
 * Stand-in for RuneLite's Player: its world location from the scene file, and the world view the client links it to.
 */
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public class Player
{
	private WorldPoint worldLocation;
	private transient WorldView worldView;

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	public WorldView getWorldView()
	{
		return worldView;
	}

	public void setWorldView(WorldView worldView)
	{
		this.worldView = worldView;
	}
}
