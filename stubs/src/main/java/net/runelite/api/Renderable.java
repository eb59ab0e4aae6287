/* Stand-in of RuneLite's Renderable. */
package net.runelite.api;

public interface Renderable
{
	Model getModel();

	int getModelHeight();
}
