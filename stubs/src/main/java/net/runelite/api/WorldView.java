/* Stand-in of RuneLite's WorldView: the top-level view of the scene and its plane. */
package net.runelite.api;

public final class WorldView
{
	private final int id;
	private final Scene scene;
	private final int plane;

	public WorldView(int id, Scene scene, int plane)
	{
		this.id = id;
		this.scene = scene;
		this.plane = plane;
	}

	public int getId()
	{
		return id;
	}

	public Scene getScene()
	{
		return scene;
	}

	public int getPlane()
	{
		return plane;
	}

	/** Ground height at a local point, interpolated between the tile's corner heights. */
	public int getTileHeight(int localX, int localY, int plane)
	{
		int[][] heights = scene.getTileHeights()[plane];
		int x = Math.max(0, Math.min(Perspective.SCENE_SIZE - 1, localX >> Perspective.LOCAL_COORD_BITS));
		int y = Math.max(0, Math.min(Perspective.SCENE_SIZE - 1, localY >> Perspective.LOCAL_COORD_BITS));
		int fx = Math.max(0, Math.min(Perspective.LOCAL_TILE_SIZE, localX - (x << Perspective.LOCAL_COORD_BITS)));
		int fy = Math.max(0, Math.min(Perspective.LOCAL_TILE_SIZE, localY - (y << Perspective.LOCAL_COORD_BITS)));
		int south = heights[x][y] * (Perspective.LOCAL_TILE_SIZE - fx) + heights[x + 1][y] * fx;
		int north = heights[x][y + 1] * (Perspective.LOCAL_TILE_SIZE - fx) + heights[x + 1][y + 1] * fx;
		return (south * (Perspective.LOCAL_TILE_SIZE - fy) + north * fy) >> (2 * Perspective.LOCAL_COORD_BITS);
	}
}
