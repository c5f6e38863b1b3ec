/*
 * Ties the tile memory to the plug-in's life: startUp loads saved tiles, starts the memory,
 * subscribes it to the event bus and adds its overlay, and shutDown undoes these in reverse order.
 * provideConfig is how the injector hands the settings interface to whatever asks for it.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.google.inject.Provides;

import javax.inject.Inject;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin
{
	@Inject
	private KnownTileMemory knownTileMemory;
	
	@Inject
	private KnownTileOverlay knownTileOverlay;
	
	@Inject
	private EventBus eventBus;
	
	@Inject
	private OverlayManager overlayManager;
	
	@Override
	protected void startUp()
	{
		// Saved tiles load before the memory is subscribed, so the first game tick already counts
		// against them; a second start reports totals that include the earlier session.
		knownTileMemory.load();
		knownTileMemory.start();
		eventBus.register(knownTileMemory);
		overlayManager.add(knownTileOverlay);
	}
	
	@Override
	protected void shutDown()
	{
		overlayManager.remove(knownTileOverlay);
		eventBus.unregister(knownTileMemory);
		// Last, because it makes the final save.
		knownTileMemory.stop();
	}
	
	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}
}
