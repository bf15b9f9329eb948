/*
 * Stand-in for RuneLite's Perspective: sine and cosine tables over one turn of 2048 angle units, times 65536.
 */
package net.runelite.api;

public class Perspective
{
	public static final int[] SINE = new int[2048];
	public static final int[] COSINE = new int[2048];

	static
	{
		for (int angle = 0; angle < 2048; angle++)
		{
			SINE[angle] = (int) Math.round(65536.0 * Math.sin(angle * Math.PI / 1024.0));
			COSINE[angle] = (int) Math.round(65536.0 * Math.cos(angle * Math.PI / 1024.0));
		}
	}
}
