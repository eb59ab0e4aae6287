/* Stand-in of RuneLite's Overlay: something drawn over the game view on a layer. */
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay
{
	private OverlayPosition position = OverlayPosition.TOP_LEFT;
	private OverlayLayer layer = OverlayLayer.ABOVE_SCENE;
	private float priority;
	/**
	 * Only stored here; RuneLite uses them to let a player drag or reset it.
	 */
	private boolean movable = true;
	private boolean resettable = true;

	public abstract Dimension render(Graphics2D graphics);

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
	}

	public OverlayLayer getLayer()
	{
		return layer;
	}

	public void setLayer(OverlayLayer layer)
	{
		this.layer = layer;
	}

	public float getPriority()
	{
		return priority;
	}

	public void setPriority(float priority)
	{
		this.priority = priority;
	}

	public void setMovable(boolean movable)
	{
		this.movable = movable;
	}

	public void setResettable(boolean resettable)
	{
		this.resettable = resettable;
	}
}
