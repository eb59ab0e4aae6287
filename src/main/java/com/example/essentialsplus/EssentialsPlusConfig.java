/*
 * Declares the plugin's settings under config group essentialsplus: switches and thresholds for
 * tracking Baba Yaga's rune stock per world, and switches, distances and load limits for
 * remembering seen tiles and structures. Each default method body gives the value used until the
 * user sets one, and keyName is the name the stored value is saved under.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * ItemCharges stores its itemCharges.* entries in this same group.
 */
@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
	@ConfigItem(keyName = "babaYagaStockTracker", name = "Baba Yaga stock", description = "Track Baba Yaga's rune stock per world")
	default boolean babaYagaStockTracker()
	{
		return true;
	}

	@ConfigItem(keyName = "babaYagaTrackAstral", name = "Track Astral runes", description = "Record Astral rune stock")
	default boolean babaYagaTrackAstral()
	{
		return true;
	}

	@ConfigItem(keyName = "babaYagaTrackSoul", name = "Track Soul runes", description = "Record Soul rune stock")
	default boolean babaYagaTrackSoul()
	{
		return true;
	}

	@ConfigItem(keyName = "babaYagaCompetitorSoulThreshold", name = "Soul missing threshold", description = "Soul runes missing that mark a competitor")
	default int babaYagaCompetitorSoulThreshold()
	{
		return 15;
	}

	@ConfigItem(keyName = "babaYagaCompetitorAstralThreshold", name = "Astral missing threshold", description = "Astral runes missing that mark a competitor")
	default int babaYagaCompetitorAstralThreshold()
	{
		return 15;
	}

	@ConfigItem(keyName = "babaYagaCompetitorDetection", name = "Detect competitors", description = "Mark the next worlds when a shop is short")
	default boolean babaYagaCompetitorDetection()
	{
		return true;
	}

	@ConfigItem(keyName = "babaYagaReverseWorldOrder", name = "Reverse world order", description = "Walk the worlds from high to low")
	default boolean babaYagaReverseWorldOrder()
	{
		return false;
	}

	@ConfigItem(keyName = "babaYagaAutoHopCompetitor", name = "Auto-hop on competitor", description = "Hop to the target world when a competitor is detected")
	default boolean babaYagaAutoHopCompetitor()
	{
		return false;
	}

	@ConfigItem(keyName = "babaYagaAutoOpenStockWindow", name = "Auto-open list when trading", description = "Open the world stock list when the shop opens")
	default boolean babaYagaAutoOpenStockWindow()
	{
		return false;
	}

	/**
	 * KnownTileMemory reads this on every game tick and captures nothing while it is false; memory
	 * already loaded stays.
	 */
	@ConfigItem(keyName = "knownTileMemory", name = "Distant Gielinor", description = "Remember the tiles and structures you have seen")
	default boolean knownTileMemory()
	{
		return true;
	}

	@ConfigItem(keyName = "distantGielinorRenderBoundary", name = "Show GPU render boundary", description = "Show the translucent white wall at the GPU render edge")
	default boolean distantGielinorRenderBoundary()
	{
		return true;
	}

	@ConfigItem(keyName = "knownTileNearDistance", name = "Individual tile detail distance", description = "Tiles within this distance are drawn one by one")
	default int knownTileNearDistance()
	{
		return 128;
	}

	@ConfigItem(keyName = "knownTileMediumDistance", name = "16x16 chunk detail distance", description = "Chunks within this distance are drawn as chunk quads")
	default int knownTileMediumDistance()
	{
		return 2000;
	}

	@ConfigItem(keyName = "knownTileObjectDetailDistance", name = "Structure detail distance", description = "Structures within this distance are drawn as meshes")
	default int knownTileObjectDetailDistance()
	{
		return 256;
	}

	/**
	 * KnownTileMemory lifts values below 10 to 10 and reads in batches every 100 ms, so 500 gives
	 * 50 files a batch.
	 */
	@ConfigItem(keyName = "knownTileLoadSpeed", name = "Cache load speed", description = "Cache files read a second at start")
	default int knownTileLoadSpeed()
	{
		return 500;
	}

	/**
	 * At 0 or below, KnownTileMemory reads every stored chunk at start, releases nothing and does
	 * no rereading by distance; distance is measured from chunk centres.
	 */
	@ConfigItem(keyName = "knownTileLoadRadius", name = "Cache load radius from player", description = "Tiles from the player within which cache files are read; 0 reads all")
	default int knownTileLoadRadius()
	{
		return 1024;
	}

	/**
	 * Takes effect only with a load radius above 0 and after the start-up read finishes; dropped
	 * chunks keep their files and are read again once back within the radius.
	 */
	@ConfigItem(keyName = "knownTileReleaseFarMemory", name = "Free RAM outside load radius", description = "Drop chunks beyond the load radius and read them again on return")
	default boolean knownTileReleaseFarMemory()
	{
		return true;
	}
}
