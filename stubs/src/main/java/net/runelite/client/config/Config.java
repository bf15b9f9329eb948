/*
 * Stand-in for RuneLite's Config: the type every plugin config interface extends.
 */
package net.runelite.client.config;

public interface Config
{
}
