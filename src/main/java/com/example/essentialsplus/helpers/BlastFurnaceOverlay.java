package com.example.essentialsplus.helpers;

import java.awt.Color;

/** The Blast Furnace highlight colours that its settings menu offers as defaults. */
public final class BlastFurnaceOverlay
{
	public static final Color DEFAULT_MARK_COLOR = new Color(0x00E5FF);
	public static final Color DEFAULT_READY_COLOR = new Color(0x66FF66);

	private BlastFurnaceOverlay()
	{
	}
}
