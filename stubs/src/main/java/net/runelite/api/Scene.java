/* Stand-in of RuneLite's Scene: the tiles and corner heights loaded round the player. */
package net.runelite.api;

public final class Scene
{
	private final int worldViewId;
	private final int baseX;
	private final int baseY;
	private final Tile[][][] tiles;
	private final int[][][] tileHeights;
	private final int drawDistance;

	public Scene(int worldViewId, int baseX, int baseY, Tile[][][] tiles, int[][][] tileHeights, int drawDistance)
	{
		this.worldViewId = worldViewId;
		this.baseX = baseX;
		this.baseY = baseY;
		this.tiles = tiles;
		this.tileHeights = tileHeights;
		this.drawDistance = drawDistance;
	}

	public int getWorldViewId()
	{
		return worldViewId;
	}

	public int getBaseX()
	{
		return baseX;
	}

	public int getBaseY()
	{
		return baseY;
	}

	public Tile[][][] getTiles()
	{
		return tiles;
	}

	/** The stand-in loads no expanded map, so the extended scene is the scene itself. */
	public Tile[][][] getExtendedTiles()
	{
		return tiles;
	}

	/** Corner heights, [plane][x][y] for x, y in 0..104. */
	public int[][][] getTileHeights()
	{
		return tileHeights;
	}

	public int getDrawDistance()
	{
		return drawDistance;
	}
}
