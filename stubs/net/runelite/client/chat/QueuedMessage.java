// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.chat;

import net.runelite.api.ChatMessageType;

/**
 * Holds only type and formatted text; RuneLite's QueuedMessage also carries value, name, sender
 * and timestamp.
 */
public class QueuedMessage
{
	private final ChatMessageType type;
	private final String runeLiteFormattedMessage;
	
	private QueuedMessage(ChatMessageType type, String runeLiteFormattedMessage)
	{
		this.type = type;
		this.runeLiteFormattedMessage = runeLiteFormattedMessage;
	}
	
	public static Builder builder()
	{
		return new Builder();
	}
	
	public ChatMessageType getType()
	{
		return type;
	}
	
	public String getRuneLiteFormattedMessage()
	{
		return runeLiteFormattedMessage;
	}
	
	public static class Builder
	{
		private ChatMessageType type;
		private String runeLiteFormattedMessage;
		
		public Builder type(ChatMessageType type)
		{
			this.type = type;
			return this;
		}
		
		public Builder runeLiteFormattedMessage(String runeLiteFormattedMessage)
		{
			this.runeLiteFormattedMessage = runeLiteFormattedMessage;
			return this;
		}
		
		public QueuedMessage build()
		{
			return new QueuedMessage(type, runeLiteFormattedMessage);
		}
	}
}
