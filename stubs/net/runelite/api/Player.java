// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public class Player
{
	private final WorldPoint worldLocation;
	private final WorldView worldView;
	
	public Player(WorldPoint worldLocation, WorldView worldView)
	{
		this.worldLocation = worldLocation;
		this.worldView = worldView;
	}
	
	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}
	
	public WorldView getWorldView()
	{
		return worldView;
	}
}
