// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay
{
	/**
	 * This stub never reads position or layer back, unlike RuneLite.
	 */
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
