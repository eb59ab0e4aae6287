package com.example.essentialsplus.helpers;

import net.runelite.api.Model;
import net.runelite.api.Renderable;

/** Turns model and tile colours (Jagex 16-bit HSL) into the RGB colours that Distant Gielinor remembers. */
final class KnownTileColorizer
{
	/** Marks a hidden face in a model's third face colours. */
	private static final int HIDDEN_FACE = -2;

	/** Mean RGB of the model's visible face colours, or -1 when it has none. */
	int renderableColor(Renderable renderable, Model model)
	{
		Model source = model != null ? model : renderable instanceof Model ? (Model) renderable : null;
		return source == null ? -1 : meanRgb(source.getFaceColors1(), source.getFaceColors3());
	}

	/** Mean RGB of the HSL colours whose hidden marker is not set (markers may be null), or -1. */
	static int meanRgb(int[] hslColors, int[] hiddenMarkers)
	{
		if (hslColors == null)
		{
			return -1;
		}
		long red = 0;
		long green = 0;
		long blue = 0;
		int count = 0;
		for (int i = 0; i < hslColors.length; i++)
		{
			if (hiddenMarkers != null && i < hiddenMarkers.length && hiddenMarkers[i] == HIDDEN_FACE)
			{
				continue;
			}
			int rgb = hslToRgb(hslColors[i]);
			red += rgb >> 16 & 0xff;
			green += rgb >> 8 & 0xff;
			blue += rgb & 0xff;
			count++;
		}
		if (count == 0)
		{
			return -1;
		}
		return (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
	}

	static int averageRgb(int first, int second)
	{
		return ((first >> 16 & 0xff) + (second >> 16 & 0xff)) / 2 << 16
			| ((first >> 8 & 0xff) + (second >> 8 & 0xff)) / 2 << 8
			| ((first & 0xff) + (second & 0xff)) / 2;
	}

	/** Jagex HSL: hue in the top 6 bits, saturation in the next 3, lightness in the low 7. */
	static int hslToRgb(int hsl)
	{
		double hue = ((hsl >> 10 & 63) + 0.5) / 64.0;
		double saturation = ((hsl >> 7 & 7) + 0.5) / 8.0;
		double lightness = (hsl & 127) / 128.0;
		double chroma = (1 - Math.abs(2 * lightness - 1)) * saturation;
		double sector = hue * 6;
		double x = chroma * (1 - Math.abs(sector % 2 - 1));
		double[] rgb;
		switch ((int) sector)
		{
			case 0:
				rgb = new double[]{chroma, x, 0};
				break;
			case 1:
				rgb = new double[]{x, chroma, 0};
				break;
			case 2:
				rgb = new double[]{0, chroma, x};
				break;
			case 3:
				rgb = new double[]{0, x, chroma};
				break;
			case 4:
				rgb = new double[]{x, 0, chroma};
				break;
			default:
				rgb = new double[]{chroma, 0, x};
				break;
		}
		double m = lightness - chroma / 2;
		int red = (int) Math.round((rgb[0] + m) * 255);
		int green = (int) Math.round((rgb[1] + m) * 255);
		int blue = (int) Math.round((rgb[2] + m) * 255);
		return clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
	}

	private static int clamp(int channel)
	{
		return Math.max(0, Math.min(255, channel));
	}
}
