// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.config;

public interface Config
{
}
