/*
 * Stand-in for RuneLite's client start: the folder the client keeps its files in.
 */
package net.runelite.client;

import java.io.File;

public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");
}
