// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api;

public class SceneTilePaint
{
	private final int rgb, swColor, seColor, nwColor, neColor;
	
	/**
	 * A flat tile: its RGB, and the packed HSL colours of its four corners.
	 */
	public SceneTilePaint(int rgb, int swColor, int seColor, int nwColor, int neColor)
	{
		this.rgb = rgb;
		this.swColor = swColor;
		this.seColor = seColor;
		this.nwColor = nwColor;
		this.neColor = neColor;
	}
	
	public int getRBG()
	{
		return rgb;
	}
	
	public int getSwColor()
	{
		return swColor;
	}
	
	public int getSeColor()
	{
		return seColor;
	}
	
	public int getNwColor()
	{
		return nwColor;
	}
	
	public int getNeColor()
	{
		return neColor;
	}
}
