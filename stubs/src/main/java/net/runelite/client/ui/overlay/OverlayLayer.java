/* Stand-in of RuneLite's OverlayLayer, in drawing order. */
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	ABOVE_SCENE,
	ALWAYS_ON_TOP
}
