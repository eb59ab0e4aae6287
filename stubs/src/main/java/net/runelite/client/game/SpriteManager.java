/* Stand-in of RuneLite's SpriteManager: the stand-in has no sprite cache, so no sprite is found. */
package net.runelite.client.game;

import java.awt.image.BufferedImage;

public class SpriteManager
{
	public BufferedImage getSprite(int archive, int file)
	{
		return null;
	}
}
