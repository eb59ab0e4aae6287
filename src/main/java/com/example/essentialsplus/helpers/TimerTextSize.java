/*
 * Two timer text sizes whose toString gives the display label, such as "Small" for SMALL.
 */
package com.example.essentialsplus.helpers;

public enum TimerTextSize
{
	SMALL("Small"),
	NORMAL("Normal");

	private final String label;

	TimerTextSize(String label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return label;
	}
}
