/*
 * Stand-in for RuneLite's GameState: only the states the plugin and a logged-out run use.
 */
package net.runelite.api;

public enum GameState
{
	LOGIN_SCREEN,
	LOGGED_IN
}
