// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client;

import java.io.File;

public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");
}
