/* Stand-in of RuneLite's OverlayPosition. */
package net.runelite.client.ui.overlay;

/**
 * Lacks RuneLite's DETACHED and TOP_CENTER.
 */
public enum OverlayPosition
{
	DYNAMIC,
	TOP_LEFT,
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_RIGHT
}
