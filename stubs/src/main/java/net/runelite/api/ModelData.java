/* Stand-in of RuneLite's ModelData: an unlit mesh. */
package net.runelite.api;

public interface ModelData extends Mesh<ModelData>, Renderable
{
}
