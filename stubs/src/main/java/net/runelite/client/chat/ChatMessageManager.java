/*
 * Stand-in for RuneLite's ChatMessageManager: the stand-in client's chat box is standard output.
 */
package net.runelite.client.chat;

import com.google.inject.Singleton;

@Singleton
public class ChatMessageManager
{
	public void queue(QueuedMessage message)
	{
		// Printed at once, never queued.
		System.out.println("[" + message.getType() + "] " + message.getRuneLiteFormattedMessage());
	}
}
