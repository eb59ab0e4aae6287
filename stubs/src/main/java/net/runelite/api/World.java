/* Stand-in of RuneLite's World: a world of the world list. */
package net.runelite.api;

import java.util.EnumSet;

public final class World
{
	private final int id;
	private final EnumSet<WorldType> types;
	private final String activity;

	public World(int id, EnumSet<WorldType> types, String activity)
	{
		this.id = id;
		this.types = types;
		this.activity = activity;
	}

	public int getId()
	{
		return id;
	}

	public EnumSet<WorldType> getTypes()
	{
		return types;
	}

	public String getActivity()
	{
		return activity;
	}
}
