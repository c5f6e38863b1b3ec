// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api;

public class Scene
{
	private final Tile[][][] tiles;
	private final int baseX, baseY;
	
	/**
	 * Tiles as [plane][x][y], x and y counted from the base tile.
	 */
	public Scene(Tile[][][] tiles, int baseX, int baseY)
	{
		this.tiles = tiles;
		this.baseX = baseX;
		this.baseY = baseY;
	}
	
	public Tile[][][] getTiles()
	{
		return tiles;
	}
	
	public int getBaseX()
	{
		return baseX;
	}
	
	public int getBaseY()
	{
		return baseY;
	}
}
