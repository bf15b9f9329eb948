/*
 * Registers EssentialsPlusPlugin as a built-in external plugin, then starts the client with the
 * command-line arguments.
 */
package com.example.essentialsplus;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;

public class EssentialsPlusPluginTest
{
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		RuneLite.main(args);
	}
}
