/* Stand-in of RuneLite's Widget: an interface component's place, size and sprite. */
package net.runelite.api.widgets;

import net.runelite.api.Point;

public final class Widget
{
	private final Point canvasLocation;
	private final int width;
	private final int height;
	private final int spriteId;
	private final boolean hidden;

	public Widget(Point canvasLocation, int width, int height, int spriteId, boolean hidden)
	{
		this.canvasLocation = canvasLocation;
		this.width = width;
		this.height = height;
		this.spriteId = spriteId;
		this.hidden = hidden;
	}

	public Point getCanvasLocation()
	{
		return canvasLocation;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** The stand-in's widgets are not resized, so the original size is the size. */
	public int getOriginalWidth()
	{
		return width;
	}

	public int getOriginalHeight()
	{
		return height;
	}

	public int getSpriteId()
	{
		return spriteId;
	}

	public boolean isHidden()
	{
		return hidden;
	}
}
