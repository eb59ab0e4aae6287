/* Stand-in of RuneLite's Player: where the local player stands. */
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public final class Player
{
	private final WorldView worldView;
	private final WorldPoint worldLocation;

	public Player(WorldView worldView, WorldPoint worldLocation)
	{
		this.worldView = worldView;
		this.worldLocation = worldLocation;
	}

	public WorldView getWorldView()
	{
		return worldView;
	}

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	public LocalPoint getLocalLocation()
	{
		// Always the world tile's centre here; RuneLite's gives the actor's exact sub-tile
		// position.
		Scene scene = worldView.getScene();
		return new LocalPoint(
			((worldLocation.getX() - scene.getBaseX()) << Perspective.LOCAL_COORD_BITS) + Perspective.LOCAL_TILE_SIZE / 2,
			((worldLocation.getY() - scene.getBaseY()) << Perspective.LOCAL_COORD_BITS) + Perspective.LOCAL_TILE_SIZE / 2);
	}
}
