/*
 * Stores per-world Baba Yaga stock history as JSON in a file under the RuneLite directory, using
 * the Gson instance passed to the constructor. load() returns null when the file is absent or
 * cannot be read or parsed; otherwise it returns a map of positive world keys whose observations
 * pass the range check. save() writes the whole map to a temporary file in the same directory,
 * then moves it over the history file.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.helpers.BabaYagaStockTracker.Observation;
import com.example.essentialsplus.helpers.BabaYagaStockTracker.WorldStock;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.runelite.client.RuneLite;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.example.essentialsplus.helpers.BabaYagaStockTracker.MAX_STOCK;

final class BabaYagaStockPersistence
{
	private static final Logger log = LoggerFactory.getLogger(BabaYagaStockPersistence.class);
	private static final Path HISTORY_FILE = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data")
		.resolve("essentialsplus")
		.resolve("baba-yaga-stock.json");

	private final Gson gson;

	BabaYagaStockPersistence(Gson gson)
	{
		this.gson = gson;
	}

	Map<Integer, WorldStock> load()
	{
		if (!Files.exists(HISTORY_FILE))
		{
			return null;
		}

		try
		{
			History history = gson.fromJson(Files.readString(HISTORY_FILE, StandardCharsets.UTF_8), History.class);
			Map<Integer, WorldStock> loaded = new HashMap<>();
			// A file that parses to null, or has no worlds, yields an empty map rather than null,
			// so callers can tell "nothing saved" apart from "no file or failed read".
			if (history == null || history.worlds == null)
			{
				return loaded;
			}

			for (Map.Entry<Integer, WorldStock> entry : history.worlds.entrySet())
			{
				WorldStock stock = entry.getValue();
				if (entry.getKey() == null || entry.getKey() <= 0 || stock == null)
				{
					continue;
				}
				// Discard out-of-range persisted observations.
				stock.astral = valid(stock.astral);
				stock.soul = valid(stock.soul);
				// Raises lastVisitedAt to the newest surviving observation; e.g. lastVisitedAt
				// 100, astral observed at 250 and soul discarded gives 250.
				stock.lastVisitedAt = Math.max(stock.lastVisitedAt,
					Math.max(observedAt(stock.astral), observedAt(stock.soul)));
				if (!stock.isEmpty())
				{
					loaded.put(entry.getKey(), stock);
				}
			}
			return loaded;
		}
		catch (IOException | RuntimeException ex)
		{
			log.warn("Unable to load Baba Yaga stock history", ex);
			return null;
		}
	}

	void save(Map<Integer, WorldStock> worlds)
	{
		Path temporaryFile = null;
		try
		{
			Files.createDirectories(HISTORY_FILE.getParent());
			History history = new History();
			history.worlds.putAll(worlds);

			// Creating the temporary file beside the target keeps the move within one directory,
			// where an atomic rename is possible.
			temporaryFile = Files.createTempFile(HISTORY_FILE.getParent(), "baba-yaga-stock-", ".tmp");
			Files.write(temporaryFile, gson.toJson(history).getBytes(StandardCharsets.UTF_8));
			try
			{
				Files.move(temporaryFile, HISTORY_FILE, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (AtomicMoveNotSupportedException ignored)
			{
				// Fallback replaces the file without atomicity when the file system refuses an
				// atomic move.
				Files.move(temporaryFile, HISTORY_FILE, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException ex)
		{
			log.warn("Unable to save Baba Yaga stock history", ex);
			if (temporaryFile != null)
			{
				try
				{
					Files.deleteIfExists(temporaryFile);
				}
				catch (IOException ignored)
				{
					// Preserve the original persistence warning above.
				}
			}
		}
	}

	private static Observation valid(Observation observation)
	{
		// Counts outside 0 to MAX_STOCK, or timestamps of zero or less, drop the observation.
		if (observation == null || observation.count < 0 || observation.count > MAX_STOCK
			|| observation.observedAt <= 0)
		{
			return null;
		}
		return observation;
	}

	private static long observedAt(Observation observation)
	{
		return observation == null ? 0L : observation.observedAt;
	}

	private static final class History
	{
		/**
		 * The field name is the JSON key; an explicit null in the file can still leave it null,
		 * which load checks.
		 */
		private final Map<Integer, WorldStock> worlds = new HashMap<>();
	}
}
