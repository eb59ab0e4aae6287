/* Stand-in of RuneLite's SceneTilePaint: a flat tile colour as RGB. */
package net.runelite.api;

public final class SceneTilePaint
{
	private final int rgb;

	public SceneTilePaint(int rgb)
	{
		this.rgb = rgb;
	}

	public int getRBG()
	{
		return rgb;
	}
}
