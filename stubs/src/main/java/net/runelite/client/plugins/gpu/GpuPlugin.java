/*
 * Stand-in of RuneLite's GPU plugin: only its draw callbacks. It paints the sky, then each zone the game hands it
 * with the stand-in's flat tile painter, and counts the zones of the last frame. No OpenGL context is made.
 */
package net.runelite.client.plugins.gpu;

import java.awt.Color;
import java.awt.Graphics2D;
import net.runelite.api.Scene;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.standin.StandInClient;

public class GpuPlugin implements DrawCallbacks
{
	private final StandInClient client;
	private int zonesDrawn;
	private volatile int lastFrameZones;

	public GpuPlugin(StandInClient client)
	{
		this.client = client;
	}

	@Override
	public void preSceneDraw(Scene scene, Graphics2D graphics)
	{
		zonesDrawn = 0;
		graphics.setColor(new Color(0x2B3A4F));
		graphics.fillRect(client.getViewportXOffset(), client.getViewportYOffset(),
			client.getViewportWidth(), client.getViewportHeight());
	}

	@Override
	public void drawZoneOpaque(Graphics2D graphics, Scene scene, int zoneX, int zoneZ)
	{
		client.paintZone(graphics, scene, zoneX, zoneZ);
		zonesDrawn++;
	}

	@Override
	public void postSceneDraw(Scene scene)
	{
		lastFrameZones = zonesDrawn;
	}

	public int getLastFrameZones()
	{
		return lastFrameZones;
	}
}
