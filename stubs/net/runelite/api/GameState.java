// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api;

/**
 * Only two of RuneLite's many game states.
 */
public enum GameState
{
	LOGIN_SCREEN,
	LOGGED_IN
}
