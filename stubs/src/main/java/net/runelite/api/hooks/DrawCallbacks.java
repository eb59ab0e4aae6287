/*
 * Stand-in of RuneLite's DrawCallbacks: the scene draw hooks a renderer installs on the client.
 * Every frame the stand-in calls preSceneDraw, then drawZoneOpaque for each 8x8 zone within draw distance
 * (zone x and z counted in the scene), then postSceneDraw. The graphics are the stand-in's game view.
 */
package net.runelite.api.hooks;

import java.awt.Graphics2D;
import net.runelite.api.Scene;

public interface DrawCallbacks
{
	void preSceneDraw(Scene scene, Graphics2D graphics);

	void drawZoneOpaque(Graphics2D graphics, Scene scene, int zoneX, int zoneZ);

	void postSceneDraw(Scene scene);
}
