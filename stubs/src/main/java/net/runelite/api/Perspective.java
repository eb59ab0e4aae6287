/* Stand-in of RuneLite's Perspective: scene constants and the projection of a local point with the client's camera. */
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

public final class Perspective
{
	public static final int LOCAL_COORD_BITS = 7;
	public static final int LOCAL_TILE_SIZE = 1 << LOCAL_COORD_BITS;
	public static final int SCENE_SIZE = 104;
	private static final double NEAR_PLANE = 50.0;

	private Perspective()
	{
	}

	public static Point localToCanvas(Client client, LocalPoint point, int plane, int zOffset)
	{
		Player player = client.getLocalPlayer();
		if (player == null || player.getWorldView() == null)
		{
			return null;
		}
		int height = player.getWorldView().getTileHeight(point.getX(), point.getY(), plane) - zOffset;
		double dx = point.getX() - client.getCameraFpX();
		double dy = point.getY() - client.getCameraFpY();
		double dz = height - client.getCameraFpZ();
		double yaw = client.getCameraFpYaw();
		double pitch = client.getCameraFpPitch();
		double x = dx * Math.cos(yaw) + dy * Math.sin(yaw);
		double forward = dy * Math.cos(yaw) - dx * Math.sin(yaw);
		double y = dz * Math.cos(pitch) - forward * Math.sin(pitch);
		double depth = forward * Math.cos(pitch) + dz * Math.sin(pitch);
		if (depth < NEAR_PLANE)
		{
			return null;
		}
		return new Point(
			(int) Math.round(client.getViewportXOffset() + client.getViewportWidth() / 2.0 + x * client.getScale() / depth),
			(int) Math.round(client.getViewportYOffset() + client.getViewportHeight() / 2.0 + y * client.getScale() / depth));
	}
}
