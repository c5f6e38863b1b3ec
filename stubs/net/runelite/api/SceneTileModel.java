// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api;

public class SceneTileModel
{
	private final int[] triangleColorA, triangleColorB, triangleColorC;
	
	/**
	 * A shaped tile: the packed HSL colours of its triangles' three corners.
	 */
	public SceneTileModel(int[] triangleColorA, int[] triangleColorB, int[] triangleColorC)
	{
		this.triangleColorA = triangleColorA;
		this.triangleColorB = triangleColorB;
		this.triangleColorC = triangleColorC;
	}
	
	public int[] getTriangleColorA()
	{
		return triangleColorA;
	}
	
	public int[] getTriangleColorB()
	{
		return triangleColorB;
	}
	
	public int[] getTriangleColorC()
	{
		return triangleColorC;
	}
}
