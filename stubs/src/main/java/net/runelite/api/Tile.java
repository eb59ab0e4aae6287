/* Stand-in of RuneLite's Tile: one scene tile with its paint or model and its objects. */
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public final class Tile
{
	private final WorldPoint worldLocation;
	private final Point sceneLocation;
	private final SceneTilePaint sceneTilePaint;
	private final SceneTileModel sceneTileModel;
	private final WallObject wallObject;
	private final GameObject[] gameObjects;

	public Tile(WorldPoint worldLocation, Point sceneLocation, SceneTilePaint sceneTilePaint,
		SceneTileModel sceneTileModel, WallObject wallObject, GameObject[] gameObjects)
	{
		this.worldLocation = worldLocation;
		this.sceneLocation = sceneLocation;
		this.sceneTilePaint = sceneTilePaint;
		this.sceneTileModel = sceneTileModel;
		this.wallObject = wallObject;
		this.gameObjects = gameObjects;
	}

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	public Point getSceneLocation()
	{
		return sceneLocation;
	}

	public SceneTilePaint getSceneTilePaint()
	{
		return sceneTilePaint;
	}

	public SceneTileModel getSceneTileModel()
	{
		return sceneTileModel;
	}

	public WallObject getWallObject()
	{
		return wallObject;
	}

	public GameObject[] getGameObjects()
	{
		return gameObjects;
	}
}
