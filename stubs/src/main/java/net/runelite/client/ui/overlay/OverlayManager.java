/*
 * Stand-in for RuneLite's OverlayManager: the overlays the client draws each frame.
 */
package net.runelite.client.ui.overlay;

import com.google.inject.Singleton;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Singleton
public class OverlayManager
{
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	public boolean add(Overlay overlay)
	{
		// This stub adds duplicates, unlike RuneLite's manager, which returns false for an overlay
		// already added.
		return overlays.add(overlay);
	}

	public boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	public List<Overlay> getOverlays()
	{
		return Collections.unmodifiableList(overlays);
	}
}
