// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.chat;

import javax.inject.Singleton;

@Singleton
public class ChatMessageManager
{
	/**
	 * Shows the message: prints its type and text to the console.
	 */
	public void queue(QueuedMessage message)
	{
		// RuneLite instead queues it for the in-game chat box.
		System.out.println("[" + message.getType() + "] " + message.getRuneLiteFormattedMessage());
	}
}
