/*
 * Estimates how many soul and astral runes a shop holds on each game world, recording the counts
 * seen when one of a fixed set of item containers changes and projecting restock from the time
 * elapsed since. onGameTick notices arrival on a new world, re-arms the first-inspection flag and
 * retires a competitor target once it is reached. onItemContainerChanged compares the observed
 * stock with the projection and, on the first inspection after arriving, treats a large shortfall
 * as a competitor, flagging the worlds ahead and choosing a target. getNextBestWorld, skipWorlds
 * and renderWindowHtml read the same per-world map, and changes to that map from events, skips and
 * clearing are saved through BabaYagaStockPersistence.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.client.eventbus.Subscribe;

/**
 * Tracks Baba Yaga stock estimates per world.
 */
@Singleton
public class BabaYagaStockTracker
{
	public static final String WINDOW_KEY = "baba-yaga-stock";

	/**
	 * Upper bound for every count: observations, estimates, container totals and competitor
	 * thresholds are all clamped to it.
	 */
	static final int MAX_STOCK = 250;
	/**
	 * estimated adds one unit per interval elapsed, so 60 s after seeing 0 soul the estimate is
	 * 10, and astral after the same 60 s is 6.
	 */
	static final long SOUL_RESTOCK_MILLIS = 6_000L;
	static final long ASTRAL_RESTOCK_MILLIS = 9_000L;
	/**
	 * Only container events with these ids are sampled by onItemContainerChanged; all other
	 * container changes are ignored.
	 */
	private static final Set<Integer> BABA_YAGA_CONTAINERS = Set.of(418, 419,
		608, 609, 707, 708, 709, 710);

	/**
	 * Callbacks are invoked from onItemContainerChanged after the tracker's lock is released.
	 */
	public interface CompetitorListener
	{
		/**
		 * Fired on each detection; flaggedCount is how many worlds ahead were marked, the depleted
		 * flags tell which rune triggered, and targetWorld is -1 when no world list was available.
		 */
		void onCompetitorDetected(int world, int streak, int flaggedCount, int soul, int astral,
			boolean soulDepleted, boolean astralDepleted, int targetWorld);

		/**
		 * Fired when a first inspection finds healthy stock while a streak was active;
		 * previousStreak is the value before it was zeroed.
		 */
		void onStreakReset(int world, int previousStreak);
	}

	private final Client client;
	private final EssentialsPlusConfig config;
	private final BabaYagaStockPersistence stockPersistence;
	/**
	 * Keyed by world number; entries are created lazily by visits, inspections, flags and skips,
	 * and the whole map is what persistence saves.
	 */
	private final Map<Integer, WorldStock> worlds = new HashMap<>();

	/**
	 * -1 while logged out or disabled, so the next logged-in tick is treated as an arrival on a
	 * new world.
	 */
	private int lastVisitedWorld = -1;
	/**
	 * Consecutive first inspections that detected a competitor; zeroed by a healthy inspection,
	 * skipWorlds and clearHistory.
	 */
	private int competitorStreak = 0;
	/**
	 * -1 means no target; while set and the streak is positive, getNextBestWorld recommends it
	 * ahead of any scoring.
	 */
	private int competitorTargetWorld = -1;
	// Only the first shop inspection after arriving on a world counts as a competitor sample.
	private boolean firstShopCheckPending = true;

	/**
	 * Defaults are empty so callers never need null checks; the setters restore these defaults
	 * when given null.
	 */
	private Supplier<List<Integer>> eligibleWorldsSupplier = Collections::emptyList;
	private Supplier<Set<Integer>> worldsMissingSkillTotalSupplier = Collections::emptySet;
	/**
	 * May be null, in which case detections and resets notify nobody.
	 */
	private CompetitorListener competitorListener;
	private Runnable shopOpenedListener = () -> { };

	@Inject
	public BabaYagaStockTracker(Client client, EssentialsPlusConfig config, Gson gson)
	{
		this.client = client;
		this.config = config;
		this.stockPersistence = new BabaYagaStockPersistence(gson);
	}

	public void setEligibleWorldsSupplier(Supplier<List<Integer>> supplier)
	{
		this.eligibleWorldsSupplier = supplier != null ? supplier : Collections::emptyList;
	}

	public void setWorldsMissingSkillTotalSupplier(Supplier<Set<Integer>> supplier)
	{
		this.worldsMissingSkillTotalSupplier = supplier != null ? supplier : Collections::emptySet;
	}

	/**
	 * Queries the supplier on every call; a null result is treated as no exclusions.
	 */
	private Set<Integer> worldsMissingSkillTotalRequirement()
	{
		Set<Integer> excluded = worldsMissingSkillTotalSupplier.get();
		return excluded != null ? excluded : Collections.emptySet();
	}

	public void setCompetitorListener(CompetitorListener listener)
	{
		this.competitorListener = listener;
	}

	public void setShopOpenedListener(Runnable listener)
	{
		this.shopOpenedListener = listener != null ? listener : () -> { };
	}

	public synchronized int getCompetitorStreak()
	{
		return competitorStreak;
	}

	public synchronized int getCompetitorTargetWorld()
	{
		return competitorTargetWorld;
	}

	public synchronized void setCompetitorStreak(int streak)
	{
		this.competitorStreak = Math.max(0, streak);
	}

	/**
	 * Uses the supplier's worlds, falling back to tracked worlds in ascending order when it gives
	 * none, then drops excluded worlds and re-adds the current world. For example, supplied [302,
	 * 303, 305] with current world 304 gives [302, 303, 304, 305]; adding the current world also
	 * re-sorts any supplied order.
	 */
	public synchronized List<Integer> getOrderedWorldsList()
	{
		List<Integer> list = new ArrayList<>();
		if (eligibleWorldsSupplier != null)
		{
			List<Integer> supplied = eligibleWorldsSupplier.get();
			if (supplied != null && !supplied.isEmpty())
			{
				list.addAll(supplied);
			}
		}
		if (list.isEmpty())
		{
			List<Integer> tracked = new ArrayList<>(worlds.keySet());
			tracked.sort(Integer::compareTo);
			list.addAll(tracked);
		}
		Set<Integer> worldsMissingSkillTotal = worldsMissingSkillTotalRequirement();
		list.removeIf(worldsMissingSkillTotal::contains);
		int cur = client.getGameState() == GameState.LOGGED_IN ? client.getWorld() : -1;
		if (cur > 0 && !list.contains(cur))
		{
			list.add(cur);
			list.sort(Integer::compareTo);
		}
		return list;
	}

	/**
	 * Replaces the map only when loading returns a result; a null load keeps whatever is in
	 * memory, and streak state is untouched.
	 */
	public synchronized void loadHistory()
	{
		Map<Integer, WorldStock> loaded = stockPersistence.load();
		if (loaded != null)
		{
			worlds.clear();
			worlds.putAll(loaded);
		}
	}

	@Subscribe
	public void onItemContainerChanged(ItemContainerChanged event)
	{
		if (!config.babaYagaStockTracker() || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		if (!BABA_YAGA_CONTAINERS.contains(event.getContainerId()))
		{
			return;
		}

		ItemContainer container = event.getItemContainer();
		int world = client.getWorld();
		// Nothing is recorded for a missing container or item array or a non-positive world.
		if (container == null || container.getItems() == null || world <= 0)
		{
			return;
		}

		Item[] items = container.getItems();
		long now = System.currentTimeMillis();
		// The flag is consumed by every accepted event, so only the first container change after
		// arriving can count toward detection or a streak reset.
		boolean isFirstInspection = firstShopCheckPending;
		firstShopCheckPending = false;
		boolean trackAstral = config.babaYagaTrackAstral();
		boolean trackSoul = config.babaYagaTrackSoul();
		// 9075: astral rune, 566: soul rune
		int actualAstral = stockOf(items, 9075);
		int actualSoul = stockOf(items, 566);

		CompetitorListener listenerToNotify = null;
		int streakForNotification = 0;
		int flaggedForNotification = 0;
		int targetForNotification = -1;
		boolean streakResetNotification = false;
		int previousStreakForNotification = 0;
		boolean soulDepletedForNotification = false;
		boolean astralDepletedForNotification = false;

		synchronized (this)
		{
			WorldStock stock = worlds.get(world);
			// Without an observation a world is assumed full, so a low first-ever sample on an
			// unknown world can still register as a competitor.
			int expectedSoul = stock != null && stock.soul != null
				? estimated(stock.soul, SOUL_RESTOCK_MILLIS, now) : MAX_STOCK;
			int expectedAstral = stock != null && stock.astral != null
				? estimated(stock.astral, ASTRAL_RESTOCK_MILLIS, now) : MAX_STOCK;
			// Thresholds are clamped to 1..250. With expected 250, actual 180 and threshold 50,
			// the shortfall of 70 meets it and that rune counts as depleted.
			int soulThreshold = Math.max(1, Math.min(MAX_STOCK, config.babaYagaCompetitorSoulThreshold()));
			int astralThreshold = Math.max(1, Math.min(MAX_STOCK, config.babaYagaCompetitorAstralThreshold()));
			boolean competitorSoul = trackSoul && expectedSoul - actualSoul >= soulThreshold;
			boolean competitorAstral = trackAstral && expectedAstral - actualAstral >= astralThreshold;
			// Later inspections on the same world never detect; they only refresh the stored
			// observations.
			boolean competitorDetected = isFirstInspection && config.babaYagaCompetitorDetection()
				&& (competitorSoul || competitorAstral);

			if (competitorDetected)
			{
				// The streak grows before flagging, so streak 1 flags one world ahead, streak 2
				// flags two, and so on.
				competitorStreak++;
				int streak = competitorStreak;

				List<Integer> worldList = getOrderedWorldsList();
				if (!worldList.isEmpty())
				{
					int currentIndex = worldList.indexOf(world);
					// Fallback when the current world is not in the list: flagging then counts
					// from the first entry.
					if (currentIndex < 0)
					{
						currentIndex = 0;
					}

					int n = worldList.size();
					// Never flag more worlds than there are besides the current one.
					int actualFlagCount = Math.min(streak, n - 1);
					int direction = config.babaYagaReverseWorldOrder() ? -1 : 1;
					// With list [301..305], current world 302 (index 1), streak 2 and forward
					// order, 303 and 304 are flagged and the target is index floorMod(1+3, 5) = 4,
					// world 305; with a single world nothing is flagged and the target is the
					// current world.
					for (int step = 1; step <= actualFlagCount; step++)
					{
						int flaggedWorld = worldList.get(Math.floorMod(
							currentIndex + direction * step, n));
						// Flagged worlds get the current visit time; a depleted rune copies the
						// observed count onto them, while a rune that is not depleted only seeds
						// full stock where nothing was known, keeping existing observations.
						WorldStock flaggedStock = worlds.computeIfAbsent(flaggedWorld, ignored -> new WorldStock());
						flaggedStock.lastVisitedAt = now;
						if (trackSoul)
						{
							if (competitorSoul)
							{
								flaggedStock.soul = new Observation(actualSoul, now);
							}
							else if (flaggedStock.soul == null)
							{
								// No prior observation: assume full stock.
								flaggedStock.soul = new Observation(MAX_STOCK, now);
							}
						}
						if (trackAstral)
						{
							if (competitorAstral)
							{
								flaggedStock.astral = new Observation(actualAstral, now);
							}
							else if (flaggedStock.astral == null)
							{
								flaggedStock.astral = new Observation(MAX_STOCK, now);
							}
						}
					}

					// Target is the first world past the flagged ones.
					int targetIndex = Math.floorMod(currentIndex + direction * (actualFlagCount + 1), n);
					competitorTargetWorld = worldList.get(targetIndex);
					flaggedForNotification = actualFlagCount;
					targetForNotification = competitorTargetWorld;
				}
				else
				{
					// Without a world list the target is cleared and the notification reports zero
					// flagged worlds and target -1.
					competitorTargetWorld = -1;
				}

				// The current world's own observation is written after the flag loop, so it holds
				// the actual counts even if the loop wrapped onto it.
				WorldStock curStock = worlds.computeIfAbsent(world, ignored -> new WorldStock());
				curStock.lastVisitedAt = now;
				if (trackSoul) curStock.soul = new Observation(actualSoul, now);
				if (trackAstral) curStock.astral = new Observation(actualAstral, now);
				persistLocked();

				// Listener and values are captured inside the lock and used afterwards, so
				// callbacks never run while holding the tracker's monitor.
				listenerToNotify = competitorListener;
				streakForNotification = streak;
				soulDepletedForNotification = competitorSoul;
				astralDepletedForNotification = competitorAstral;
			}
			else
			{
				if (isFirstInspection && competitorStreak > 0)
				{
					// A tracked rune is healthy at 200 or more, or within 10 of the estimate.
					// Expected 240 and actual 232 is healthy; expected 250 and actual 150 with
					// threshold 120 is neither healthy nor a detection, so the streak is kept
					// unchanged.
					boolean goodSoul = !trackSoul || actualSoul >= 200 || actualSoul >= expectedSoul - 10;
					boolean goodAstral = !trackAstral || actualAstral >= 200 || actualAstral >= expectedAstral - 10;

					if (goodSoul && goodAstral)
					{
						previousStreakForNotification = competitorStreak;
						competitorStreak = 0;
						competitorTargetWorld = -1;
						streakResetNotification = true;
						listenerToNotify = competitorListener;
					}
				}

				WorldStock curStock = worlds.computeIfAbsent(world, ignored -> new WorldStock());
				curStock.lastVisitedAt = now;
				if (trackSoul) curStock.soul = new Observation(actualSoul, now);
				if (trackAstral) curStock.astral = new Observation(actualAstral, now);
				persistLocked();
			}
		}

		if (listenerToNotify != null)
		{
			// A reset takes precedence; streakForNotification is positive only when a competitor
			// was detected.
			if (streakResetNotification)
			{
				listenerToNotify.onStreakReset(world, previousStreakForNotification);
			}
			else if (streakForNotification > 0)
			{
				listenerToNotify.onCompetitorDetected(world, streakForNotification, flaggedForNotification,
					actualSoul, actualAstral, soulDepletedForNotification, astralDepletedForNotification,
					targetForNotification);
			}
		}
		// Runs after every accepted container event, not only first inspections, and outside the
		// lock.
		shopOpenedListener.run();
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		if (!config.babaYagaStockTracker() || client.getGameState() != GameState.LOGGED_IN)
		{
			// Clearing both means the first logged-in tick after re-enabling or logging in counts
			// as a fresh arrival.
			lastVisitedWorld = -1;
			firstShopCheckPending = true;
			return;
		}

		int world = client.getWorld();
		// Ticks on the same world do nothing, so the first-inspection flag is re-armed only on a
		// world change.
		if (world <= 0 || world == lastVisitedWorld)
		{
			return;
		}

		if (lastVisitedWorld > 0 && competitorTargetWorld > 0)
		{
			// Retire the flagged target only after the player has actually reached it.
			// Do not finish a "jump +3" streak by stopping at the first intermediate world.
			List<Integer> orderedWorlds = getOrderedWorldsList();
			// Steps are counted from the previous world in the configured direction. With list
			// [301..305], previous 302, target 305 and forward order, hopping to 303 gives
			// stepsToTarget 3 and stepsToCurrent 1, so the target is kept; hopping to 305 gives 3
			// <= 3 and clears it. stepsToTarget 0 means the target was the world just left.
			int previousIndex = orderedWorlds.indexOf(lastVisitedWorld);
			int targetIndex = orderedWorlds.indexOf(competitorTargetWorld);
			int currentIndex = orderedWorlds.indexOf(world);
			int worldCount = orderedWorlds.size();
			if (previousIndex < 0 || targetIndex < 0 || currentIndex < 0)
			{
				// A stale or world-rank-excluded target can never be reached.
				competitorTargetWorld = -1;
			}
			else if (worldCount > 0)
			{
				int direction = config.babaYagaReverseWorldOrder() ? -1 : 1;
				int stepsToTarget = Math.floorMod((targetIndex - previousIndex) * direction, worldCount);
				int stepsToCurrent = Math.floorMod((currentIndex - previousIndex) * direction, worldCount);
				if (stepsToTarget == 0 || (stepsToCurrent > 0 && stepsToTarget <= stepsToCurrent))
				{
					competitorTargetWorld = -1;
				}
			}
		}

		// Updated only after the retirement check, which needs the world the player came from.
		lastVisitedWorld = world;
		firstShopCheckPending = true;
		long now = System.currentTimeMillis();
		synchronized (this)
		{
			// Arrival creates an entry with a visit time but no observations, which
			// getNextBestWorld skips until the shop is inspected.
			WorldStock stock = worlds.computeIfAbsent(world, ignored -> new WorldStock());
			stock.lastVisitedAt = now;
			persistLocked();
		}
	}

	// ────────────────────────────────────────────────────────────────────────────
	// Window rendering
	// ────────────────────────────────────────────────────────────────────────────

	public synchronized String renderWindowHtml(long now)
	{
		// Passes a copy of the entries and a recommendation computed with the same timestamp, so
		// the window and its hop button agree.
		int currentWorld = client.getGameState() == GameState.LOGGED_IN ? client.getWorld() : -1;
		List<Map.Entry<Integer, WorldStock>> entries = new ArrayList<>(worlds.entrySet());
		return BabaYagaStockWindowRenderer.render(entries, config.babaYagaReverseWorldOrder(),
			worldsMissingSkillTotalRequirement(), currentWorld, config.babaYagaTrackAstral(),
			config.babaYagaTrackSoul(), config.babaYagaStockTracker(), getNextBestWorld(now), now);
	}

	/**
	 * Skip worlds manually (not a competitor streak).
	 * Marks the current world and each skipped world as empty so they are not preferred again.
	 * Returns the world the player should hop to.
	 */
	public synchronized int skipWorlds(int count, long now)
	{
		return skipWorlds(count, now, null);
	}

	/**
	 * Skip worlds manually using the same ordered world list shown by the Baba Yaga tracker.
	 * Returns the world the player should hop to after marking the current world and skipped worlds.
	 */
	public synchronized int skipWorlds(int count, long now, List<Integer> orderedWorlds)
	{
		// A non-positive count returns -1 without touching the streak or any stock.
		if (count <= 0)
		{
			return -1;
		}

		// Manual skips supersede any competitor streak/target.
		competitorStreak = 0;
		competitorTargetWorld = -1;

		int curWorld = client.getGameState() == GameState.LOGGED_IN ? client.getWorld() : -1;

		List<Integer> worldList = new ArrayList<>();
		// A caller's list is copied and then filtered and completed with the current world exactly
		// as getOrderedWorldsList does.
		if (orderedWorlds != null && !orderedWorlds.isEmpty())
		{
			worldList.addAll(orderedWorlds);
		}
		if (worldList.isEmpty())
		{
			worldList.addAll(getOrderedWorldsList());
		}
		Set<Integer> worldsMissingSkillTotal = worldsMissingSkillTotalRequirement();
		worldList.removeIf(worldsMissingSkillTotal::contains);
		if (curWorld > 0 && !worldList.contains(curWorld))
		{
			worldList.add(curWorld);
			worldList.sort(Integer::compareTo);
		}
		if (worldList.isEmpty())
		{
			return -1;
		}

		// Unlike competitor flagging, skips mark both runes as 0 whatever the tracking settings
		// are.
		if (curWorld > 0)
		{
			WorldStock curStock = worlds.computeIfAbsent(curWorld, ignored -> new WorldStock());
			curStock.lastVisitedAt = now;
			curStock.soul = new Observation(0, now);
			curStock.astral = new Observation(0, now);
		}

		// When logged out, skipping counts from the first world in the list. With [301..305],
		// current 303 (index 2) and count 2 forward, 304 and 305 are marked and the target wraps
		// to floorMod(2+3, 5) = 0, world 301; counts above n-1 are clamped.
		int currentIndex = curWorld > 0 ? worldList.indexOf(curWorld) : 0;
		if (currentIndex < 0)
		{
			currentIndex = 0;
		}

		int n = worldList.size();
		int direction = config.babaYagaReverseWorldOrder() ? -1 : 1;
		int actualSkip = Math.min(count, n - 1);
		for (int step = 1; step <= actualSkip; step++)
		{
			int skippedWorld = worldList.get(Math.floorMod(
				currentIndex + direction * step, n));
			WorldStock stock = worlds.computeIfAbsent(skippedWorld, ignored -> new WorldStock());
			stock.lastVisitedAt = now;
			// Mark as empty so these worlds are not preferred on subsequent skips
			stock.soul = new Observation(0, now);
			stock.astral = new Observation(0, now);
		}

		int targetIndex = Math.floorMod(currentIndex + direction * (actualSkip + 1), n);
		int targetWorld = worldList.get(targetIndex);

		// Saved once after all markings; the caller gets the target world and does the hop itself.
		persistLocked();
		return targetWorld;
	}

	/** Find the best world to hop to. Returns null if there is no candidate. */
	public synchronized NextWorldRecommendation getNextBestWorld(long now)
	{
		// An empty map yields no recommendation before any setting is consulted.
		if (worlds.isEmpty())
		{
			return null;
		}

		boolean trackAstral = config.babaYagaTrackAstral();
		boolean trackSoul = config.babaYagaTrackSoul();
		if (!trackAstral && !trackSoul)
		{
			return null;
		}

		int curWorld = client.getGameState() == GameState.LOGGED_IN ? client.getWorld() : -1;
		Set<Integer> worldsMissingSkillTotal = worldsMissingSkillTotalRequirement();

		// An active competitor target wins over scoring unless it is the current or an excluded
		// world. A target with no entry is assumed full for both runes, so with both tracked it
		// scores 500; an entry lacking a tracked rune's observation counts that rune as 0.
		if (competitorStreak > 0 && competitorTargetWorld > 0 && competitorTargetWorld != curWorld
			&& !worldsMissingSkillTotal.contains(competitorTargetWorld))
		{
			WorldStock targetStock = worlds.get(competitorTargetWorld);
			int astral = (trackAstral && targetStock != null && targetStock.astral != null)
					? estimated(targetStock.astral, ASTRAL_RESTOCK_MILLIS, now)
					: targetStock == null ? MAX_STOCK : 0;
			int soul = (trackSoul && targetStock != null && targetStock.soul != null)
					? estimated(targetStock.soul, SOUL_RESTOCK_MILLIS, now)
					: targetStock == null ? MAX_STOCK : 0;
			boolean isFull = (!trackAstral || astral >= MAX_STOCK) && (!trackSoul || soul >= MAX_STOCK);
			int score = (trackAstral ? astral : 0) + (trackSoul ? soul : 0);
			return new NextWorldRecommendation(competitorTargetWorld, soul, astral, isFull, score, trackSoul, trackAstral, competitorStreak);
		}

		List<Map.Entry<Integer, WorldStock>> entries = new ArrayList<>(worlds.entrySet());
		Comparator<Map.Entry<Integer, WorldStock>> byWorld =
			Comparator.comparingInt(Map.Entry::getKey);
		// Sorted by world number, reversed when configured; this order is what the recommender
		// receives.
		entries.sort(config.babaYagaReverseWorldOrder() ? byWorld.reversed() : byWorld);

		List<NextWorldRecommendation> candidates = new ArrayList<>();

		for (Map.Entry<Integer, WorldStock> entry : entries)
		{
			int world = entry.getKey();
			if (world == curWorld)
			{
				continue;
			}
			if (worldsMissingSkillTotal.contains(world))
			{
				continue;
			}
			WorldStock stock = entry.getValue();
			// Worlds only visited, never inspected, are not candidates.
			if (stock.astral == null && stock.soul == null)
			{
				continue;
			}

			// An untracked or unobserved rune counts as 0, while isFull ignores untracked runes
			// entirely.
			int astral = (trackAstral && stock.astral != null)
				? estimated(stock.astral, ASTRAL_RESTOCK_MILLIS, now)
				: 0;
			int soul = (trackSoul && stock.soul != null)
				? estimated(stock.soul, SOUL_RESTOCK_MILLIS, now)
				: 0;
			boolean isFull = (!trackAstral || astral >= MAX_STOCK) && (!trackSoul || soul >= MAX_STOCK);
			int score = (trackAstral ? astral : 0) + (trackSoul ? soul : 0);
			candidates.add(new NextWorldRecommendation(world, soul, astral, isFull, score, trackSoul, trackAstral));
		}

		if (candidates.isEmpty())
		{
			return null;
		}

		return BabaYagaWorldRecommender.choose(candidates, curWorld, config.babaYagaReverseWorldOrder());
	}

	/** Immutable result from getNextBestWorld(). Null means no candidate world exists. */
	public static final class NextWorldRecommendation
	{
		public final int world;
		public final int soul;
		public final int astral;
		public final boolean isFull;
		public final int score;
		/**
		 * When non-zero, this recommendation is a competitor-chain target
		 * and the value is the current streak length.
		 */
		public final int competitorStreak;
		/**
		 * These flags only shape stockLabel; soul and astral hold estimates from the moment the
		 * recommendation was built.
		 */
		private final boolean trackSoul;
		private final boolean trackAstral;

		public NextWorldRecommendation(int world, int soul, int astral, boolean isFull, int score,
			boolean trackSoul, boolean trackAstral)
		{
			this(world, soul, astral, isFull, score, trackSoul, trackAstral, 0);
		}

		public NextWorldRecommendation(int world, int soul, int astral, boolean isFull, int score,
			boolean trackSoul, boolean trackAstral, int competitorStreak)
		{
			this.world = world;
			this.soul = soul;
			this.astral = astral;
			this.isFull = isFull;
			this.score = score;
			this.trackSoul = trackSoul;
			this.trackAstral = trackAstral;
			this.competitorStreak = competitorStreak;
		}

		/** "soul/astral" when both are tracked, otherwise the single tracked count. */
		public String stockLabel()
		{
			if (trackSoul && trackAstral)
			{
				return soul + "/" + astral;
			}
			if (trackSoul)
			{
				return Integer.toString(soul);
			}
			return Integer.toString(astral);
		}

		/** E.g. "Hop next full: 375 (250/250) [Streak 2]" */
		public String buttonLabel()
		{
			String base = isFull ? "Hop next full: " : "Hop next best: ";
			String suffix = competitorStreak > 0 ? " [Streak " + competitorStreak + "]" : "";
			return base + world + " (" + stockLabel() + ")" + suffix;
		}

		public String tooltip()
		{
			if (competitorStreak > 0)
			{
				// The jump of streak+1 matches the target index only while the streak is below the
				// world count; larger streaks are clamped when flagging.
				return "Hop to World " + world + " (" + soul + " Soul, " + astral + " Astral) - Competitor streak "
					+ competitorStreak + " (jumped +" + (competitorStreak + 1) + " worlds)";
			}
			return "Hop to World " + world + " (" + soul + " Soul, " + astral + " Astral)";
		}
	}

	// ────────────────────────────────────────────────────────────────────────────
	// Persistence helpers
	// ────────────────────────────────────────────────────────────────────────────

	public synchronized void clearHistory()
	{
		// Also clears streak, target and last visited world, and saves the now empty map; the
		// first-inspection flag is left as it is.
		worlds.clear();
		lastVisitedWorld = -1;
		competitorStreak = 0;
		competitorTargetWorld = -1;
		persistLocked();
	}

	public synchronized void saveHistory()
	{
		persistLocked();
	}

	// ────────────────────────────────────────────────────────────────────────────
	// Stock estimation
	// ────────────────────────────────────────────────────────────────────────────

	static int estimated(Observation observation, long restockMillis, long now)
	{
		// Elapsed time is floored at 0 for future timestamps and divided down to whole units.
		// Seeing 100 soul 45 s ago gives 100 + 7 = 107, and the sum is capped at 250.
		long elapsed = Math.max(0, now - observation.observedAt);
		long replenished = elapsed / restockMillis;
		return (int) Math.min(MAX_STOCK, observation.count + replenished);
	}

	private int stockOf(Item[] items, int itemId)
	{
		// Sums every stack of the item in a long, counting negative quantities as 0, then caps the
		// total at 250.
		long total = 0;
		for (Item item : items)
		{
			if (item != null && item.getId() == itemId)
			{
				total += Math.max(0, item.getQuantity());
			}
		}
		return (int) Math.min(MAX_STOCK, total);
	}

	/**
	 * Every caller holds the instance lock; the whole map is handed over on each save.
	 */
	private void persistLocked()
	{
		stockPersistence.save(worlds);
	}

	static final class WorldStock
	{
		/**
		 * A null observation means that rune was never seen or set on this world.
		 */
		Observation astral;
		Observation soul;
		long lastVisitedAt;

		boolean isEmpty()
		{
			return astral == null && soul == null && lastVisitedAt <= 0;
		}
	}

	static final class Observation
	{
		int count;
		long observedAt;

		Observation(int count, long observedAt)
		{
			// Counts are clamped into 0..250, so the zeroes used by skips and any out-of-range
			// input stay valid.
			this.count = Math.max(0, Math.min(MAX_STOCK, count));
			this.observedAt = observedAt;
		}
	}

}
