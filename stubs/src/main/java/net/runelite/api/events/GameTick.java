/* Stand-in of RuneLite's GameTick event, posted every 600 ms while logged in. */
package net.runelite.api.events;

public final class GameTick
{
}
