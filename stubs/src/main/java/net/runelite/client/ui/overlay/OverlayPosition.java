/*
 * Stand-in for RuneLite's OverlayPosition: only the position the plugin uses.
 */
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	DYNAMIC
}
