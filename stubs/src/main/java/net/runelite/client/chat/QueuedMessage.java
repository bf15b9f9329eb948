/*
 * Stand-in for RuneLite's QueuedMessage: a chat message's type and text, made by its builder.
 */
package net.runelite.client.chat;

import net.runelite.api.ChatMessageType;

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
			// No null check on type here, unlike RuneLite, whose QueuedMessage marks type non-null
			// so building without it throws.
			return new QueuedMessage(type, runeLiteFormattedMessage);
		}
	}
}
