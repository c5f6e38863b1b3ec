// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api.coords;

import net.runelite.api.Scene;
import net.runelite.api.WorldView;

/**
 * Lacks RuneLite's WorldPoint equals and hashCode: equal coordinates give unequal points.
 */
public class WorldPoint
{
	private final int x, y, plane;
	
	public WorldPoint(int x, int y, int plane)
	{
		this.x = x;
		this.y = y;
		this.plane = plane;
	}
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public int getPlane()
	{
		return plane;
	}
	
	/**
	 * True when the tile lies inside the world view's loaded scene, from its base to base + the
	 * scene's size.
	 */
	public static boolean isInScene(WorldView worldView, int x, int y)
	{
		Scene scene = worldView.getScene();
		int size = scene.getTiles()[0].length;
		return x >= scene.getBaseX() && y >= scene.getBaseY()
			&& x < scene.getBaseX() + size && y < scene.getBaseY() + size;
	}
}
