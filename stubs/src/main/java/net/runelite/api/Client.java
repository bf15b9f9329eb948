/*
 * Stand-in for RuneLite's Client: a plain holder of the game state, scene, local player, camera and viewport,
 * filled by the stand-in client (net.runelite.client.RuneLite) from a JSON scene file.
 */
package net.runelite.api;

public class Client
{
	private GameState gameState;
	private Scene scene;
	private Player localPlayer;
	private int cameraX;
	private int cameraY;
	private int cameraZ;
	private int cameraYaw;
	private int cameraPitch;
	private int scale;
	private int viewportXOffset;
	private int viewportYOffset;
	private int viewportWidth;
	private int viewportHeight;

	public GameState getGameState()
	{
		return gameState;
	}

	public Scene getScene()
	{
		return scene;
	}

	public Player getLocalPlayer()
	{
		return localPlayer;
	}

	public int getCameraX()
	{
		return cameraX;
	}

	public int getCameraY()
	{
		return cameraY;
	}

	public int getCameraZ()
	{
		return cameraZ;
	}

	public int getCameraYaw()
	{
		return cameraYaw;
	}

	public int getCameraPitch()
	{
		return cameraPitch;
	}

	public int getScale()
	{
		return scale;
	}

	public int getViewportXOffset()
	{
		return viewportXOffset;
	}

	public int getViewportYOffset()
	{
		return viewportYOffset;
	}

	public int getViewportWidth()
	{
		return viewportWidth;
	}

	public int getViewportHeight()
	{
		return viewportHeight;
	}
}
