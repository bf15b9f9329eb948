/*
 * Stand-in for RuneLite's SceneTileModel: the HSL colours of its triangles' corners.
 */
package net.runelite.api;

public class SceneTileModel
{
	private int[] triangleColorA;
	private int[] triangleColorB;
	private int[] triangleColorC;

	public int[] getTriangleColorA()
	{
		return triangleColorA;
	}

	public int[] getTriangleColorB()
	{
		return triangleColorB;
	}

	public int[] getTriangleColorC()
	{
		return triangleColorC;
	}
}
