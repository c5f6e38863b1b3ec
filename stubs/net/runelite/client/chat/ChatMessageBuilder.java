// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.chat;

import java.awt.Color;

public class ChatMessageBuilder
{
	private final StringBuilder message = new StringBuilder();
	
	public ChatMessageBuilder append(Color color, String text)
	{
		message.append(String.format("<col=%06x>", color.getRGB() & 0xFFFFFF)).append(text).append("</col>");
		return this;
	}
	
	public String build()
	{
		return message.toString();
	}
}
