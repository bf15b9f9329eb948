/*
 * Stand-in for RuneLite's Scene: a 104x104 scene at a world base, holding the tiles listed in the scene file.
 */
package net.runelite.api;

import java.util.List;

public class Scene
{
	public static final int SIZE = 104;

	private int baseX;
	private int baseY;
	private List<Tile> tiles;
	private transient Tile[][][] extendedTiles;

	public int getBaseX()
	{
		return baseX;
	}

	public int getBaseY()
	{
		return baseY;
	}

	/**
	 * The scene's tiles laid out as [plane][x - baseX][y - baseY]; tiles outside the scene are left out.
	 */
	public Tile[][][] getExtendedTiles()
	{
		if (extendedTiles == null)
		{
			// Only 104 wide and unoffset; RuneLite's extended tiles are 184 wide.
			Tile[][][] layout = new Tile[4][SIZE][SIZE];
			for (Tile tile : tiles)
			{
				int plane = tile.getWorldLocation().getPlane();
				int x = tile.getWorldLocation().getX() - baseX;
				int y = tile.getWorldLocation().getY() - baseY;
				if (plane >= 0 && plane < 4 && x >= 0 && x < SIZE && y >= 0 && y < SIZE)
				{
					layout[plane][x][y] = tile;
				}
			}
			extendedTiles = layout;
		}
		return extendedTiles;
	}
}
