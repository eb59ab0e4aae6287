/* Stand-in of RuneLite's SceneTileModel: a shaped tile whose triangles carry Jagex HSL colours. */
package net.runelite.api;

public final class SceneTileModel
{
	private final int[] triangleColorA;

	public SceneTileModel(int[] triangleColorA)
	{
		this.triangleColorA = triangleColorA;
	}

	public int[] getTriangleColorA()
	{
		return triangleColorA;
	}
}
