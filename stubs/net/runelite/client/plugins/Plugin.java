// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Module;

/**
 * The host creates each plug-in in a child injector with the plug-in as its module, so the
 * plug-in's @Provides methods bind there.
 */
public abstract class Plugin implements Module
{
	@Override
	public void configure(Binder binder)
	{
	}
	
	/**
	 * Unlike RuneLite's, declares no thrown Exception.
	 */
	protected void startUp()
	{
	}
	
	protected void shutDown()
	{
	}
}
