/*
 * Three combat styles, each fixed to the display colour passed to its constructor.
 */
package com.example.essentialsplus.helpers;

import java.awt.Color;

public enum CombatStyle
{
	MELEE(new Color(0xFF3B30)),
	RANGED(new Color(0x4CD964)),
	MAGIC(new Color(0x3B82F6));

	public final Color color;

	CombatStyle(Color color)
	{
		this.color = color;
	}
}
