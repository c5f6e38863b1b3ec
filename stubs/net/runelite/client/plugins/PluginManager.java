// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.plugins;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.eventbus.EventBus;

@Singleton
public class PluginManager
{
	private final EventBus eventBus;
	
	@Inject
	PluginManager(EventBus eventBus)
	{
		this.eventBus = eventBus;
	}
	
	/**
	 * Unlike RuneLite's manager, this stub keeps no record of active plugins.
	 */
	public void startPlugin(Plugin plugin)
	{
		plugin.startUp();
		eventBus.register(plugin);
	}
	
	public void stopPlugin(Plugin plugin)
	{
		eventBus.unregister(plugin);
		plugin.shutDown();
	}
}
