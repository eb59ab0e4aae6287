/* Stand-in of RuneLite's GameObject: a placed object of one or more tiles. */
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public final class GameObject
{
	private final int id;
	private final WorldPoint worldLocation;
	private final int sizeX;
	private final int sizeY;
	private final int orientation;
	private final int z;
	private final Renderable renderable;

	public GameObject(int id, WorldPoint worldLocation, int sizeX, int sizeY, int orientation, int z, Renderable renderable)
	{
		this.id = id;
		this.worldLocation = worldLocation;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.orientation = orientation;
		this.z = z;
		this.renderable = renderable;
	}

	public int getId()
	{
		return id;
	}

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	/** Tiles on the x axis that the object covers in the scene, after its rotation. */
	public int sizeX()
	{
		return sizeX;
	}

	/** Tiles on the y axis that the object covers in the scene, after its rotation. */
	public int sizeY()
	{
		return sizeY;
	}

	/** Jagex angle, 0..2047; a quarter turn is 512. */
	public int getOrientation()
	{
		return orientation;
	}

	public int getZ()
	{
		return z;
	}

	public Renderable getRenderable()
	{
		return renderable;
	}
}
