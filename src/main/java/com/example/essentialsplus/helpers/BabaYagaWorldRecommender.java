package com.example.essentialsplus.helpers;

import java.util.List;

/** Picks the world to hop to from the candidates that BabaYagaStockTracker.getNextBestWorld gathers. */
final class BabaYagaWorldRecommender
{
	private BabaYagaWorldRecommender()
	{
	}

	/**
	 * The candidates are sorted by world in display order (reversed when reverseOrder). Picks the first full
	 * world after the current one in that order, wrapping round; when none is full, the highest score, a tie
	 * going to the first after the current one. Null for an empty list.
	 */
	static BabaYagaStockTracker.NextWorldRecommendation choose(List<BabaYagaStockTracker.NextWorldRecommendation> candidates,
		int currentWorld, boolean reverseOrder)
	{
		int n = candidates.size();
		int start = 0;
		while (start < n && !isAfter(candidates.get(start).world, currentWorld, reverseOrder))
		{
			start++;
		}
		BabaYagaStockTracker.NextWorldRecommendation best = null;
		for (int step = 0; step < n; step++)
		{
			BabaYagaStockTracker.NextWorldRecommendation candidate = candidates.get((start + step) % n);
			if (candidate.isFull)
			{
				return candidate;
			}
			if (best == null || candidate.score > best.score)
			{
				best = candidate;
			}
		}
		return best;
	}

	private static boolean isAfter(int world, int currentWorld, boolean reverseOrder)
	{
		return reverseOrder ? world < currentWorld : world > currentWorld;
	}
}
