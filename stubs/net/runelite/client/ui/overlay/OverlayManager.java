// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.ui.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

@Singleton
public class OverlayManager
{
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
	
	public void add(Overlay overlay)
	{
		// Unlike RuneLite, this stub accepts an overlay already added, listing it twice.
		overlays.add(overlay);
	}
	
	public void remove(Overlay overlay)
	{
		overlays.remove(overlay);
	}
	
	/**
	 * What the host renders on each frame.
	 */
	public List<Overlay> getOverlays()
	{
		return overlays;
	}
}
