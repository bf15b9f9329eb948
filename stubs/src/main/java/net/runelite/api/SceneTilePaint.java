/*
 * Stand-in for RuneLite's SceneTilePaint: an RGB colour and four HSL corner colours.
 */
package net.runelite.api;

public class SceneTilePaint
{
	private int rbg;
	private int swColor;
	private int seColor;
	private int nwColor;
	private int neColor;

	public int getRBG()
	{
		return rbg;
	}

	public int getSwColor()
	{
		return swColor;
	}

	public int getSeColor()
	{
		return seColor;
	}

	public int getNwColor()
	{
		return nwColor;
	}

	public int getNeColor()
	{
		return neColor;
	}
}
