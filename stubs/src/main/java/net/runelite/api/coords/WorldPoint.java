/*
 * Stand-in for RuneLite's WorldPoint: a tile's world coordinates and plane.
 */
package net.runelite.api.coords;

import net.runelite.api.Scene;
import net.runelite.api.WorldView;

public class WorldPoint
{
	private int x;
	private int y;
	private int plane;

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPlane()
	{
		return plane;
	}

	/**
	 * Whether world tile x, y lies inside the 104x104 scene of the view.
	 */
	public static boolean isInScene(WorldView worldView, int x, int y)
	{
		Scene scene = worldView.getScene();
		int sceneX = x - scene.getBaseX();
		int sceneY = y - scene.getBaseY();
		return sceneX >= 0 && sceneX < Scene.SIZE && sceneY >= 0 && sceneY < Scene.SIZE;
	}
}
