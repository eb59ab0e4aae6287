/* Stand-in of RuneLite's ItemContainer: the items of one container. */
package net.runelite.api;

public final class ItemContainer
{
	private final Item[] items;

	public ItemContainer(Item[] items)
	{
		this.items = items;
	}

	public Item[] getItems()
	{
		return items;
	}
}
