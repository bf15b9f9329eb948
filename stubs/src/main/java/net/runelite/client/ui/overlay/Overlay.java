/*
 * Stand-in for RuneLite's Overlay: something the client draws each frame, at a position and on a layer.
 */
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay
{
	private OverlayPosition position;
	private OverlayLayer layer;

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
	}

	public void setLayer(OverlayLayer layer)
	{
		this.layer = layer;
	}

	public abstract Dimension render(Graphics2D graphics);
}
