// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api;

public class WorldView
{
	private final Scene scene;
	private final int plane;
	
	public WorldView(Scene scene, int plane)
	{
		this.scene = scene;
		this.plane = plane;
	}
	
	public Scene getScene()
	{
		return scene;
	}
	
	public int getPlane()
	{
		return plane;
	}
}
