// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api;

/**
 * No projection methods, unlike RuneLite's Perspective.
 */
public class Perspective
{
	/**
	 * Sine and cosine of i * 2pi / 2048, times 16384 (2^14).
	 */
	public static final int[] SINE14 = new int[2048];
	public static final int[] COSINE14 = new int[2048];
	
	static
	{
		for (int i = 0; i < 2048; i++)
		{
			SINE14[i] = (int) Math.round(16384.0 * Math.sin(i * Math.PI / 1024.0));
			COSINE14[i] = (int) Math.round(16384.0 * Math.cos(i * Math.PI / 1024.0));
		}
	}
}
