/* Stand-in of RuneLite's WorldPoint: a tile in world coordinates. */
package net.runelite.api.coords;

import java.util.Objects;
import net.runelite.api.Client;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Scene;

public final class WorldPoint
{
	private final int x;
	private final int y;
	private final int plane;

	public WorldPoint(int x, int y, int plane)
	{
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPlane()
	{
		return plane;
	}

	/** Whether the world tile lies in the scene loaded round the local player. */
	public static boolean isInScene(Client client, int x, int y)
	{
		Player player = client.getLocalPlayer();
		if (player == null || player.getWorldView() == null)
		{
			return false;
		}
		Scene scene = player.getWorldView().getScene();
		return x >= scene.getBaseX() && x < scene.getBaseX() + Perspective.SCENE_SIZE
			&& y >= scene.getBaseY() && y < scene.getBaseY() + Perspective.SCENE_SIZE;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof WorldPoint))
		{
			return false;
		}
		WorldPoint point = (WorldPoint) other;
		return x == point.x && y == point.y && plane == point.plane;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(x, y, plane);
	}

	@Override
	public String toString()
	{
		// Prints bare numbers, unlike RuneLite's Lombok toString, which writes x=, y= and plane=
		// before each value.
		return "WorldPoint(" + x + ", " + y + ", " + plane + ")";
	}
}
