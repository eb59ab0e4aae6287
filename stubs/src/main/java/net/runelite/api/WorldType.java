/* Stand-in of RuneLite's WorldType. */
package net.runelite.api;

public enum WorldType
{
	MEMBERS,
	SKILL_TOTAL
}
