/*
 * Stand-in for RuneLite's ChatMessageBuilder: builds a message text with colour tags.
 */
package net.runelite.client.chat;

import java.awt.Color;

public class ChatMessageBuilder
{
	private final StringBuilder builder = new StringBuilder();

	public ChatMessageBuilder append(Color color, String text)
	{
		builder.append(String.format("<col=%06x>", color.getRGB() & 0xFFFFFF)).append(text).append("</col>");
		return this;
	}

	public String build()
	{
		return builder.toString();
	}
}
