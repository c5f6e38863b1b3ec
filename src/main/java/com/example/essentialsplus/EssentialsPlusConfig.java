/*
 * Declares the plug-in's only setting, a switch for known tile memory that is on unless something
 * answers otherwise; the plug-in's provideConfig gets the object implementing it from
 * ConfigManager.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * The group name is also the name of the plug-in's data folder.
 */
@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
	@ConfigItem(
		keyName = "knownTileMemory",
		name = "Known tile memory",
		description = "Remembers every map tile you have seen and paints the remembered ones beyond the loaded scene"
	)
	default boolean knownTileMemory()
	{
		return true;
	}
}
