/* Stand-in of RuneLite's WidgetInfo: the minimap components Essentials+ looks up. */
package net.runelite.api.widgets;

public enum WidgetInfo
{
	MINIMAP_WORLDMAP_ORB(160, 48),
	MINIMAP_WIKI_BANNER_PARENT(160, 52),
	MINIMAP_WIKI_BANNER(160, 53);

	private final int groupId;
	private final int childId;

	WidgetInfo(int groupId, int childId)
	{
		this.groupId = groupId;
		this.childId = childId;
	}

	public int getId()
	{
		return PACK(groupId, childId);
	}

	public static int PACK(int groupId, int childId)
	{
		return groupId << 16 | childId;
	}
}
