/*
 * Stand-in for RuneLite's ChatMessageType: only the type the plugin queues.
 */
package net.runelite.api;

public enum ChatMessageType
{
	CONSOLE
}
