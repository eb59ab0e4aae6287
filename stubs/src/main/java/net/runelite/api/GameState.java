/* Stand-in of RuneLite's GameState. */
package net.runelite.api;

public enum GameState
{
	LOGIN_SCREEN,
	HOPPING,
	LOGGED_IN
}
