/*
 * Stand-in for RuneLite's OverlayLayer: only the layer the plugin uses.
 */
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	ABOVE_SCENE
}
