/* Stand-in of RuneLite's Model: a lit mesh whose faces carry Jagex HSL colours (-2 in colours 3 hides a face). */
package net.runelite.api;

public interface Model extends Mesh<Model>, Renderable
{
	int[] getFaceColors1();

	int[] getFaceColors3();
}
