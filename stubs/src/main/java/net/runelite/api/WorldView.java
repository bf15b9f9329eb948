/*
 * Stand-in for RuneLite's WorldView: the scene the player is in and the plane it is on.
 */
package net.runelite.api;

public class WorldView
{
	private final Scene scene;
	private final int plane;

	public WorldView(Scene scene, int plane)
	{
		this.scene = scene;
		this.plane = plane;
	}

	public Scene getScene()
	{
		return scene;
	}

	public int getPlane()
	{
		return plane;
	}
}
