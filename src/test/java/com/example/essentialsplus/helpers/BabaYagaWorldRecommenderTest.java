/*
 * Feeds hand-built candidate lists to BabaYagaWorldRecommender.choose. It checks the full-world
 * rule with wrap-around, the highest-score fallback with its tie rule in both orders, and the null
 * result for no candidates.
 */
package com.example.essentialsplus.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.essentialsplus.helpers.BabaYagaStockTracker.NextWorldRecommendation;

import java.util.List;

import org.junit.jupiter.api.Test;

class BabaYagaWorldRecommenderTest
{
	private static NextWorldRecommendation world(int world, int score, boolean full)
	{
		// Builds a candidate with the given world, score and full flag, splitting the score evenly
		// between its two counts.
		return new NextWorldRecommendation(world, score / 2, score / 2, full, score, true, true);
	}

	@Test
	void firstFullWorldAfterTheCurrentOneWrappingRound()
	{
		List<NextWorldRecommendation> candidates = List.of(world(301, 400, false), world(303, 500, true),
			world(305, 450, false), world(307, 500, true));
		// From 304, the order is 305, 307, 301, 303, so 307 is the first full world. From 308, no
		// world is after, so the start index equals the size and the modulo wraps to 301, then
		// 303.
		assertEquals(307, BabaYagaWorldRecommender.choose(candidates, 304, false).world);
		assertEquals(303, BabaYagaWorldRecommender.choose(candidates, 308, false).world);
	}

	@Test
	void withoutAFullWorldTheHighestScoreWinsTiesGoingToTheFirstAfterTheCurrentOne()
	{
		List<NextWorldRecommendation> ascending = List.of(world(301, 400, false), world(303, 450, false),
			world(305, 450, false));
		// From 304, the order is 305 (450), 301 (400), 303 (450); 303's tie does not replace 305.
		// From 302, 303 comes first and wins its tie.
		assertEquals(305, BabaYagaWorldRecommender.choose(ascending, 304, false).world);
		assertEquals(303, BabaYagaWorldRecommender.choose(ascending, 302, false).world);

		List<NextWorldRecommendation> descending = List.of(world(305, 450, false), world(303, 450, false),
			world(301, 400, false));
		// Reversed, after means a lower number, so from 304 the order is 303, 301, 305 and 303
		// keeps the tie.
		assertEquals(303, BabaYagaWorldRecommender.choose(descending, 304, true).world);
		assertNull(BabaYagaWorldRecommender.choose(List.of(), 304, false));
	}
}
