/*
 * Keeps a disk-backed memory of seen terrain and structures. start launches a daemon loader that
 * lists the chunk files and reads them in paced batches; once it has published its first batch,
 * game ticks compare the current scene plane with memory and copy, publish and write back each
 * changed chunk. The mutable maps and stored-key set are guarded by this object's monitor, while
 * other threads read immutable snapshots that publish replaces after each change. After the load
 * finishes, ticks also may drop far chunks and reread stored ones the player nears; stop ends the
 * loader and empties everything.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers the tiles (colour and corner heights) and structures the player has seen, in 64x64-tile chunks
 * saved as files under RUNELITE_DIR/plugin-data/essentialsplus/known-tiles and read again at start.
 */
@Singleton
public class KnownTileMemory
{
	private static final Logger log = LoggerFactory.getLogger(KnownTileMemory.class);
	/** How long a save stays recent: the length of the pulse the overlay draws. */
	private static final long SAVE_PULSE_MILLIS = 900L;
	private static final int CHUNK_SIZE = 64;
	private static final int CHUNK_TILES = CHUNK_SIZE * CHUNK_SIZE;
	/**
	 * Chunk x and y each take 10 bits of the key, so chunk coordinates stay below 1024 and world x
	 * and y below 65536.
	 */
	private static final int MAX_CHUNK_COORDINATE = 1 << 10;
	/**
	 * Group 2 is the plane and groups 3 and 4 are the chunk x and y, matching chunkFileSuffix; the
	 * tiles and objects files of one chunk give the same key.
	 */
	private static final Pattern FILE_NAME = Pattern.compile("(tiles|objects)-(\\d+)-(\\d+)-(\\d+)\\.dat");

	private final Client client;
	private final EssentialsPlusConfig config;
	private final Path cacheDirectory = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data")
		.resolve("essentialsplus")
		.resolve("known-tiles");
	/**
	 * The live chunk maps, read and changed only while holding this object's monitor; other
	 * threads use the snapshot fields instead.
	 */
	private final Map<Integer, ChunkData> chunks = new HashMap<>();
	private final Map<Integer, ObjectChunkData> objectChunks = new HashMap<>();
	/** Chunks that have a file in the cache directory. */
	private final Set<Integer> storedKeys = new HashSet<>();
	private final KnownTileObjectCapture objectCapture;
	private final Deque<SavedCaptureEvent> savedCaptures = new ArrayDeque<>();
	/**
	 * Replaced as a whole by publish; the volatile write lets the overlay and tick threads see a
	 * complete map without taking the lock.
	 */
	private volatile Map<Integer, ChunkData> chunkSnapshot = Collections.emptyMap();
	private volatile Map<Integer, ObjectChunkData> objectSnapshot = Collections.emptyMap();
	private volatile boolean active;
	private volatile boolean cacheLoadComplete;
	private volatile boolean initialCacheSnapshotPublished;
	/**
	 * Guarded by this monitor; stop swaps it to null before joining.
	 */
	private Thread loader;

	@Inject
	public KnownTileMemory(Client client, EssentialsPlusConfig config)
	{
		this.client = client;
		this.config = config;
		// The capture helper is handed the live objectChunks map and is only called inside
		// capture's synchronized block.
		this.objectCapture = new KnownTileObjectCapture(client, new KnownTileColorizer(), objectChunks, new HashSet<>());
	}

	/**
	 * Packs the plane into bits 20 and up, chunk x into bits 10-19 and chunk y into bits 0-9;
	 * chunk (50, 50) on plane 0 gives 50 << 10 | 50 = 51250.
	 */
	static int chunkKey(int chunkX, int chunkY, int plane)
	{
		return plane << 20 | chunkX << 10 | chunkY;
	}

	static int chunkKeyForWorld(int worldX, int worldY, int plane)
	{
		return chunkKey(worldX / CHUNK_SIZE, worldY / CHUNK_SIZE, plane);
	}

	/**
	 * Keeps every key field inside its bits; tiles failing this are never captured.
	 */
	static boolean isSupportedWorldCoordinates(int worldX, int worldY, int plane)
	{
		return worldX >= 0 && worldY >= 0 && worldX < MAX_CHUNK_COORDINATE * CHUNK_SIZE
			&& worldY < MAX_CHUNK_COORDINATE * CHUNK_SIZE && plane >= 0 && plane < 4;
	}

	/**
	 * Keeps the top 5 bits of red, 6 of green and 5 of blue; white 0xFFFFFF becomes 0xFFFF, which
	 * as a short is -1, so callers read it with Short.toUnsignedInt.
	 */
	static short rgb565(int rgb)
	{
		return (short) ((rgb >> 19 & 31) << 11 | (rgb >> 10 & 63) << 5 | (rgb >> 3 & 31));
	}

	/** Starts remembering and reads the cache files on a background thread. */
	public synchronized void start()
	{
		active = true;
		cacheLoadComplete = false;
		initialCacheSnapshotPublished = false;
		loader = new Thread(this::loadCache, "EssentialsPlus Distant Gielinor cache");
		// A daemon thread does not keep the JVM running if stop is never called.
		loader.setDaemon(true);
		loader.start();
	}

	public void stop()
	{
		active = false;
		// The loader is taken under the lock but joined outside it, because the loader takes the
		// same monitor for each batch and could not finish while stop held it.
		Thread running;
		synchronized (this)
		{
			running = loader;
			loader = null;
		}
		if (running != null)
		{
			// Interrupting wakes the loader from its sleeps, ending loadCache through its
			// InterruptedException branch.
			running.interrupt();
			try
			{
				running.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this)
		{
			// Publishing after clearing replaces both snapshots with empty maps.
			chunks.clear();
			objectChunks.clear();
			storedKeys.clear();
			publish();
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isCacheLoadComplete()
	{
		return cacheLoadComplete;
	}

	public boolean isInitialCacheSnapshotPublished()
	{
		return initialCacheSnapshotPublished;
	}

	/** The remembered tile chunks; a new map whenever a chunk changed, and each changed chunk a new object. */
	public Map<Integer, ChunkData> snapshotChunks()
	{
		return chunkSnapshot;
	}

	public Map<Integer, ObjectChunkData> snapshotObjectChunks()
	{
		return objectSnapshot;
	}

	public String cacheDirectoryPath()
	{
		return cacheDirectory.toString();
	}

	/** The saves of the last 900 ms, oldest first. */
	public List<SavedCaptureEvent> getRecentSavedCaptures(long now)
	{
		synchronized (savedCaptures)
		{
			// Pruning on read as well as on save drops old pulses even when nothing new is saved.
			savedCaptures.removeIf(event -> now - event.savedAtMillis >= SAVE_PULSE_MILLIS);
			return new ArrayList<>(savedCaptures);
		}
	}

	/** Mean corner height of a remembered tile, 0 when the tile is unknown. */
	public int terrainHeightAt(WorldPoint location)
	{
		ChunkData chunk = chunkSnapshot.get(chunkKeyForWorld(location.getX(), location.getY(), location.getPlane()));
		int index = tileIndex(location.getX(), location.getY());
		if (chunk == null || !chunk.hasHeights(index))
		{
			return 0;
		}
		int[] corners = chunk.cornerHeights(index);
		// Integer division: corners 10, 11, 12 and 12 give 45 / 4 = 11.
		return (corners[0] + corners[1] + corners[2] + corners[3]) / 4;
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		// No capture before the loader has listed the stored chunks: a stored chunk is read before it is saved again.
		if (!active || !initialCacheSnapshotPublished || !config.knownTileMemory()
			|| client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		Player player = client.getLocalPlayer();
		WorldView worldView = player == null ? null : player.getWorldView();
		if (worldView == null)
		{
			return;
		}
		// Radius-based release and reload wait for the loader to finish, so in-radius chunks are
		// not all read in one tick while the paced load is still running.
		if (cacheLoadComplete)
		{
			releaseAndReload(player.getWorldLocation());
		}
		capture(worldView.getScene(), worldView.getPlane());
	}

	private void capture(Scene scene, int plane)
	{
		Tile[][] tiles = scene.getTiles()[plane];
		// The height grid is read at x + 1 and y + 1, so it must be one entry larger than the tile
		// grid each way.
		int[][] heights = scene.getTileHeights()[plane];
		Map<Integer, ChunkData> tileUpdates = new HashMap<>();
		Map<Integer, ObjectChunkData> objectUpdates = new HashMap<>();
		Map<Integer, WorldPoint> firstChangedTile = new HashMap<>();
		List<WorldPoint> newObjects = new ArrayList<>();
		synchronized (this)
		{
			for (int x = 0; x < tiles.length; x++)
			{
				for (int y = 0; y < tiles[x].length; y++)
				{
					Tile tile = tiles[x][y];
					WorldPoint point = tile == null ? null : tile.getWorldLocation();
					if (point == null || !isSupportedWorldCoordinates(point.getX(), point.getY(), point.getPlane()))
					{
						continue;
					}
					int key = chunkKeyForWorld(point.getX(), point.getY(), point.getPlane());
					// Reading a stored chunk first means it is extended, not replaced; otherwise a
					// released or not yet read chunk would start empty and the save below would
					// overwrite its file with only this tick's tiles.
					ensureLoaded(key);
					objectCapture.captureTileObjects(tile, objectUpdates, newObjects);
					int rgb = tileColor(tile);
					// Tiles without a colour are skipped for terrain, though their objects were
					// captured above.
					if (rgb < 0)
					{
						continue;
					}
					// Corners in SW, SE, NE, NW order, matching ChunkData.
					int[] corners = {heights[x][y], heights[x + 1][y], heights[x + 1][y + 1], heights[x][y + 1]};
					int index = tileIndex(point.getX(), point.getY());
					// A chunk already copied this tick is reused so all its changed tiles land in
					// one copy.
					ChunkData current = tileUpdates.containsKey(key) ? tileUpdates.get(key) : chunks.get(key);
					if (current != null && current.matches(index, rgb, corners))
					{
						continue;
					}
					// Copy on write: the chunk in chunks, and in any published snapshot, is never
					// changed; later tiles of the same chunk find this copy through
					// computeIfAbsent.
					tileUpdates.computeIfAbsent(key, ignored -> current == null ? new ChunkData() : current.copy())
						.set(index, rgb, corners);
					// The first changed tile of each chunk becomes the location of its save pulse.
					firstChangedTile.putIfAbsent(key, point);
				}
			}
			// An unchanged scene ends here without publishing or writing files.
			if (tileUpdates.isEmpty() && objectUpdates.isEmpty())
			{
				return;
			}
			chunks.putAll(tileUpdates);
			objectChunks.putAll(objectUpdates);
			// Keys are added before the writes, as these chunks are about to have files to reread
			// after a release.
			storedKeys.addAll(tileUpdates.keySet());
			storedKeys.addAll(objectUpdates.keySet());
			publish();
		}

		// Files are written after the lock is released, so the loader and readers do not wait on
		// disk writes.
		long now = System.currentTimeMillis();
		for (Map.Entry<Integer, ChunkData> entry : tileUpdates.entrySet())
		{
			Path file = tileFile(entry.getKey());
			if (writeTiles(file, entry.getValue()))
			{
				recordSave(false, file, firstChangedTile.get(entry.getKey()), now);
			}
		}
		for (Map.Entry<Integer, ObjectChunkData> entry : objectUpdates.entrySet())
		{
			Path file = objectFile(entry.getKey());
			if (writeObjects(file, entry.getValue()))
			{
				// Without a newly captured object in this chunk, the pulse marks the chunk's first
				// remembered object.
				RememberedObject first = entry.getValue().objects().iterator().next();
				// The plane is the key's bits from 20 up.
				WorldPoint location = new WorldPoint(first.worldX, first.worldY, entry.getKey() >>> 20);
				for (WorldPoint captured : newObjects)
				{
					if (chunkKeyForWorld(captured.getX(), captured.getY(), captured.getPlane()) == entry.getKey())
					{
						location = captured;
						break;
					}
				}
				recordSave(true, file, location, now);
			}
		}
	}

	/** The tile's paint colour, else the mean colour of its tile model, as RGB; -1 when it has neither. */
	private static int tileColor(Tile tile)
	{
		if (tile.getSceneTilePaint() != null)
		{
			// The mask keeps the 24 RGB bits.
			return tile.getSceneTilePaint().getRBG() & 0xffffff;
		}
		if (tile.getSceneTileModel() != null)
		{
			// Triangle colours are in Jagex HSL, so meanRgb converts them; tile models have no
			// hidden markers here.
			return KnownTileColorizer.meanRgb(tile.getSceneTileModel().getTriangleColorA(), null);
		}
		return -1;
	}

	private static int tileIndex(int worldX, int worldY)
	{
		// Low 6 bits of x, then low 6 bits of y shifted by 6: world (3205, 3270) gives 5 | 6 << 6
		// = 389, always within 0 to 4095.
		return (worldX & (CHUNK_SIZE - 1)) | (worldY & (CHUNK_SIZE - 1)) << 6;
	}

	private void recordSave(boolean object, Path file, WorldPoint location, long now)
	{
		// A separate lock from this monitor, so reading pulses never waits on a capture or a batch
		// load.
		synchronized (savedCaptures)
		{
			savedCaptures.removeIf(event -> now - event.savedAtMillis >= SAVE_PULSE_MILLIS);
			savedCaptures.addLast(new SavedCaptureEvent(object, file.getFileName().toString(), location, now));
		}
	}

	/** Drops chunks beyond the load radius (when set to) and reads stored chunks again that came within it. */
	private void releaseAndReload(WorldPoint player)
	{
		int radius = config.knownTileLoadRadius();
		// 0 or below means no radius: nothing is released, and the loader already read every
		// stored chunk.
		if (radius <= 0)
		{
			return;
		}
		synchronized (this)
		{
			boolean changed = false;
			if (config.knownTileReleaseFarMemory())
			{
				// Removing from keySet removes the map entries; the chunks stay in storedKeys to
				// be read again.
				changed |= chunks.keySet().removeIf(key -> !withinRadius(key, player, radius));
				changed |= objectChunks.keySet().removeIf(key -> !withinRadius(key, player, radius));
			}
			// Only stored chunks in range that are absent from both maps are read, via
			// ensureLoaded.
			for (int key : storedKeys)
			{
				if (withinRadius(key, player, radius))
				{
					changed |= ensureLoaded(key) > 0;
				}
			}
			if (changed)
			{
				publish();
			}
		}
	}

	/** Reads a stored chunk that is not in memory; returns the number of files read. */
	private int ensureLoaded(int key)
	{
		// A chunk counts as loaded when either map holds it, so it is not reread when only its
		// tiles or only its objects are in memory.
		if (storedKeys.contains(key) && !chunks.containsKey(key) && !objectChunks.containsKey(key))
		{
			return readChunk(key);
		}
		return 0;
	}

	private static boolean withinRadius(int key, WorldPoint player, int radius)
	{
		// Squaring in long keeps large radii from overflowing int: 50000 squared is 2.5 billion.
		return distanceSquared(key, player) <= (long) radius * radius;
	}

	private static long distanceSquared(int key, WorldPoint player)
	{
		// Measured from the chunk centre in x and y only, so all planes of a column share a
		// distance; chunk x 50 with the player at x 3300 gives 50 * 64 + 32 - 3300 = -68.
		long dx = ((key >>> 10) & 0x3ff) * CHUNK_SIZE + CHUNK_SIZE / 2 - player.getX();
		long dy = (key & 0x3ff) * CHUNK_SIZE + CHUNK_SIZE / 2 - player.getY();
		return dx * dx + dy * dy;
	}

	private void publish()
	{
		// Every caller holds this monitor here; the copies keep later changes to the live maps out
		// of published snapshots.
		chunkSnapshot = Collections.unmodifiableMap(new HashMap<>(chunks));
		objectSnapshot = Collections.unmodifiableMap(new HashMap<>(objectChunks));
	}

	/**
	 * Reads the stored chunks at knownTileLoadSpeed files a second, nearest the player first, only those within
	 * knownTileLoadRadius tiles of the player (0 = all). Each batch is published; the first is the initial snapshot.
	 */
	private void loadCache()
	{
		try
		{
			Set<Integer> keys = new HashSet<>();
			// A missing directory leaves no keys; the loop below still publishes once.
			if (Files.isDirectory(cacheDirectory))
			{
				try (DirectoryStream<Path> files = Files.newDirectoryStream(cacheDirectory, "*.dat"))
				{
					for (Path file : files)
					{
						Matcher name = FILE_NAME.matcher(file.getFileName().toString());
						if (name.matches())
						{
							keys.add(chunkKey(Integer.parseInt(name.group(3)), Integer.parseInt(name.group(4)),
								Integer.parseInt(name.group(2))));
						}
					}
				}
			}
			synchronized (this)
			{
				storedKeys.addAll(keys);
			}
			int radius = config.knownTileLoadRadius();
			List<Integer> order = new ArrayList<>(keys);
			if (radius > 0)
			{
				// Blocks the loader until a local player exists, since the load order depends on
				// its location.
				WorldPoint player = awaitPlayerLocation();
				order.removeIf(key -> !withinRadius(key, player, radius));
				order.sort(Comparator.comparingLong(key -> distanceSquared(key, player)));
			}
			// Batch n reads up to speed * n / 10 files in all, so 25 files/s reads 2, 3, 2, 3, ... every 100 ms.
			int speed = Math.max(10, config.knownTileLoadSpeed());
			int index = 0;
			int files = 0;
			int batch = 0;
			// The do-while runs at least one batch, so even an empty cache publishes and sets
			// initialCacheSnapshotPublished, which lets capture start.
			do
			{
				// The allowance is cumulative: at the default 500 files a second, batch 1 allows
				// 50 files in all and batch 2 allows 100.
				long allowed = (long) speed * ++batch / 10;
				synchronized (this)
				{
					while (index < order.size() && files < allowed)
					{
						// A chunk with both files counts 2, so a batch can exceed its allowance by
						// one; the cumulative limit takes it off the next batch.
						files += ensureLoaded(order.get(index++));
					}
					publish();
				}
				// Chunks outside the radius are listed in storedKeys but not read here;
				// releaseAndReload reads them when the player comes near.
				initialCacheSnapshotPublished = true;
				if (index < order.size())
				{
					Thread.sleep(100);
				}
			}
			while (index < order.size());
			// An interrupt from stop skips this line, so cacheLoadComplete stays false.
			cacheLoadComplete = true;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
			// A listing failure ends the load before any publish, so initialCacheSnapshotPublished
			// stays false and onGameTick captures nothing until the next start.
			log.warn("Unable to read the Distant Gielinor cache", e);
		}
	}

	private WorldPoint awaitPlayerLocation() throws InterruptedException
	{
		while (true)
		{
			Player player = client.getLocalPlayer();
			if (player != null)
			{
				return player.getWorldLocation();
			}
			// Polls every 100 ms; an interrupt from stop throws out of the sleep.
			Thread.sleep(100);
		}
	}

	/** Reads the chunk's tile and object files into memory; returns the number of files read. */
	private int readChunk(int key)
	{
		int files = 0;
		Path tiles = tileFile(key);
		Path objects = objectFile(key);
		try
		{
			// Either file may be absent; only the ones present are read and counted.
			if (Files.exists(tiles))
			{
				chunks.put(key, readTiles(tiles));
				files++;
			}
			if (Files.exists(objects))
			{
				objectChunks.put(key, readObjects(objects));
				files++;
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Files read before the failure stay counted and in memory; a file that fails to read
			// leaves its map without the key.
			log.warn("Unable to read Distant Gielinor chunk {}", key, e);
		}
		return files;
	}

	private Path tileFile(int key)
	{
		return cacheDirectory.resolve("tiles-" + chunkFileSuffix(key));
	}

	private Path objectFile(int key)
	{
		return cacheDirectory.resolve("objects-" + chunkFileSuffix(key));
	}

	private static String chunkFileSuffix(int key)
	{
		return (key >>> 20) + "-" + ((key >>> 10) & 0x3ff) + "-" + (key & 0x3ff) + ".dat";
	}

	private static boolean writeTiles(Path file, ChunkData chunk)
	{
		try (DataOutputStream out = openForWrite(file))
		{
			// Layout: tile count, then for each known tile a short index, an int RGB and four int
			// corner heights, 22 bytes a tile; a full chunk is 4 + 4096 * 22 = 90116 bytes.
			out.writeInt(chunk.knownTileCount());
			for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1))
			{
				out.writeShort(index);
				out.writeInt(chunk.rgb[index]);
				for (int corner = 0; corner < 4; corner++)
				{
					out.writeInt(chunk.heightAt(index, corner));
				}
			}
			return true;
		}
		catch (IOException e)
		{
			log.warn("Unable to save Distant Gielinor tiles to {}", file, e);
			return false;
		}
	}

	private static ChunkData readTiles(Path file) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file))))
		{
			ChunkData chunk = new ChunkData();
			for (int count = in.readInt(); count > 0; count--)
			{
				// An index of 4096 or more throws from set's array writes, which readChunk catches
				// and logs.
				int index = in.readUnsignedShort();
				int rgb = in.readInt();
				chunk.set(index, rgb, new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt()});
			}
			return chunk;
		}
	}

	private static boolean writeObjects(Path file, ObjectChunkData chunk)
	{
		try (DataOutputStream out = openForWrite(file))
		{
			out.writeInt(chunk.objects().size());
			for (RememberedObject object : chunk.objects())
			{
				// Eleven ints in this order; readObjects passes them to the constructor in the
				// same order.
				for (int value : new int[]{object.id, object.kind, object.worldX, object.worldY, object.orientationA,
					object.orientationB, object.rotation, object.sizeX, object.sizeY, object.baseHeight, object.height})
				{
					out.writeInt(value);
				}
				out.writeShort(object.color);
				// -1 marks null detailed vertices so the reader can tell them from an empty array.
				out.writeInt(object.detailedVertices == null ? -1 : object.detailedVertices.length);
				if (object.detailedVertices != null)
				{
					for (short value : object.detailedVertices)
					{
						out.writeShort(value);
					}
				}
			}
			return true;
		}
		catch (IOException e)
		{
			log.warn("Unable to save Distant Gielinor structures to {}", file, e);
			return false;
		}
	}

	private static ObjectChunkData readObjects(Path file) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file))))
		{
			ObjectChunkData chunk = new ObjectChunkData();
			for (int count = in.readInt(); count > 0; count--)
			{
				int[] v = new int[11];
				for (int i = 0; i < v.length; i++)
				{
					v[i] = in.readInt();
				}
				short color = in.readShort();
				int vertexLength = in.readInt();
				short[] vertices = vertexLength < 0 ? null : new short[vertexLength];
				for (int i = 0; i < vertexLength; i++)
				{
					vertices[i] = in.readShort();
				}
				// put keys by identity, so a repeated kind, id and location in the file keeps only
				// the last.
				chunk.put(new RememberedObject(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10],
					color, vertices));
			}
			return chunk;
		}
	}

	private static DataOutputStream openForWrite(Path file) throws IOException
	{
		Files.createDirectories(file.getParent());
		// newOutputStream with no options creates the file or truncates an existing one; closing
		// the try-with-resources stream flushes the buffer.
		return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
	}

	/** One 64x64-tile chunk: the colour (RGB) and corner heights (SW, SE, NE, NW) of each known tile. */
	static final class ChunkData
	{
		/**
		 * Tile index i is known when bit i is set; its colour is rgb[i] and its corners
		 * heights[4i] to heights[4i + 3].
		 */
		private final BitSet known;
		private final int[] rgb;
		private final int[] heights;

		ChunkData()
		{
			this(new BitSet(CHUNK_TILES), new int[CHUNK_TILES], new int[CHUNK_TILES * 4]);
		}

		private ChunkData(BitSet known, int[] rgb, int[] heights)
		{
			this.known = known;
			this.rgb = rgb;
			this.heights = heights;
		}

		ChunkData copy()
		{
			// Deep copy: the arrays are cloned so set on the copy never reaches a published chunk.
			return new ChunkData((BitSet) known.clone(), rgb.clone(), heights.clone());
		}

		boolean matches(int index, int color, int[] corners)
		{
			// A tile not yet known never matches, even with colour 0 and flat corners.
			return known.get(index) && rgb[index] == color
				&& Arrays.equals(heights, index * 4, index * 4 + 4, corners, 0, 4);
		}

		void set(int index, int color, int[] corners)
		{
			known.set(index);
			rgb[index] = color;
			System.arraycopy(corners, 0, heights, index * 4, 4);
		}

		int knownTileCount()
		{
			return known.cardinality();
		}

		/** The first known tile index at or after from, or -1. */
		int nextKnownIndex(int from)
		{
			return from >= CHUNK_TILES ? -1 : known.nextSetBit(from);
		}

		/** The tile's colour as RGB565. */
		int colorAt(int index)
		{
			return Short.toUnsignedInt(rgb565(rgb[index]));
		}

		int[] cornerHeights(int index)
		{
			return Arrays.copyOfRange(heights, index * 4, index * 4 + 4);
		}

		boolean hasHeights(int index)
		{
			return known.get(index);
		}

		int heightAt(int index, int corner)
		{
			return heights[index * 4 + corner];
		}

		long redTotal()
		{
			return channelTotal(16);
		}

		long greenTotal()
		{
			return channelTotal(8);
		}

		long blueTotal()
		{
			return channelTotal(0);
		}

		private long channelTotal(int shift)
		{
			long total = 0;
			for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1))
			{
				total += rgb[index] >> shift & 0xff;
			}
			return total;
		}

		long heightTotal()
		{
			long total = 0;
			for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1))
			{
				for (int corner = 0; corner < 4; corner++)
				{
					total += heights[index * 4 + corner];
				}
			}
			return total;
		}

		long heightValueCount()
		{
			return 4L * known.cardinality();
		}

		/** The mean colour of the known tiles as RGB565. */
		int averageColor()
		{
			// An empty chunk divides by 1 and gives black, 0.
			long count = Math.max(1, known.cardinality());
			return Short.toUnsignedInt(rgb565((int) (redTotal() / count) << 16
				| (int) (greenTotal() / count) << 8 | (int) (blueTotal() / count)));
		}

		/** The chunk's corner heights (SW, SE, NE, NW) from its corner tiles; unknown corners take the mean. */
		int[] boundaryHeights()
		{
			int mean = (int) (heightTotal() / Math.max(1, heightValueCount()));
			// Tile 0 is the SW tile, 63 the SE, 4095 the NE and 4032 the NW; each supplies its own
			// outer corner.
			int[] cornerTiles = {0, CHUNK_SIZE - 1, CHUNK_TILES - 1, CHUNK_TILES - CHUNK_SIZE};
			int[] result = new int[4];
			for (int corner = 0; corner < 4; corner++)
			{
				result[corner] = known.get(cornerTiles[corner]) ? heightAt(cornerTiles[corner], corner) : mean;
			}
			return result;
		}
	}

	/** The structures remembered in one chunk, by identity. */
	static final class ObjectChunkData
	{
		/**
		 * Insertion order is kept, so writes and the save pulse's first object follow the order
		 * objects were added.
		 */
		private final Map<Long, RememberedObject> objects = new LinkedHashMap<>();

		RememberedObject get(long identity)
		{
			return objects.get(identity);
		}

		void put(RememberedObject object)
		{
			objects.put(RememberedObject.identity(object.kind, object.id, object.worldX, object.worldY), object);
		}

		ObjectChunkData copy()
		{
			ObjectChunkData copy = new ObjectChunkData();
			// Shallow: both copies share the RememberedObject instances.
			copy.objects.putAll(objects);
			return copy;
		}

		Collection<RememberedObject> objects()
		{
			// A read-only live view: later puts show through it.
			return Collections.unmodifiableCollection(objects.values());
		}
	}

	/** A remembered wall (kind 0) or structure (kind 1); colour in RGB565, detailed vertices as sampled triangles. */
	static final class RememberedObject
	{
		final int id;
		final int kind;
		final int worldX;
		final int worldY;
		final int orientationA;
		final int orientationB;
		final int rotation;
		final int sizeX;
		final int sizeY;
		final int baseHeight;
		final int height;
		final short color;
		final short[] detailedVertices;

		RememberedObject(int id, int kind, int worldX, int worldY, int orientationA, int orientationB, int rotation,
			int sizeX, int sizeY, int baseHeight, int height, short color, short[] detailedVertices)
		{
			this.id = id;
			this.kind = kind;
			this.worldX = worldX;
			this.worldY = worldY;
			this.orientationA = orientationA;
			this.orientationB = orientationB;
			this.rotation = rotation;
			this.sizeX = sizeX;
			this.sizeY = sizeY;
			this.baseHeight = baseHeight;
			this.height = height;
			this.color = color;
			this.detailedVertices = detailedVertices;
		}

		static long identity(int kind, int id, int worldX, int worldY)
		{
			// Bit 63 holds kind & 1, bits 32-62 the id, then 16 bits each of x and y; supported
			// coordinates stay below 65536, so x and y do not collide.
			return (long) (kind & 1) << 63 | (long) (id & 0x7fffffff) << 32 | (long) (worldX & 0xffff) << 16 | (worldY & 0xffff);
		}

		/** Vertices KnownTileOverlay writes for this object: six a wall side or box face, three a sampled triangle. */
		int vertexCount()
		{
			// A wall draws one side per bit set in the low 8 bits of either orientation, a
			// structure 5 box faces; each detailed vertex takes 3 shorts, so a two-sided wall with
			// 90 shorts counts 12 + 30 = 42.
			int quads = kind == 0 ? Integer.bitCount((orientationA | orientationB) & 0xff) : 5;
			return 6 * quads + (detailedVertices == null ? 0 : detailedVertices.length / 3);
		}
	}

	/** A chunk file saved at savedAtMillis; location is where the saved tile or structure stands. */
	static final class SavedCaptureEvent
	{
		final boolean object;
		final String fileName;
		final WorldPoint location;
		final long savedAtMillis;

		SavedCaptureEvent(boolean object, String fileName, WorldPoint location, long savedAtMillis)
		{
			this.object = object;
			this.fileName = fileName;
			this.location = location;
			this.savedAtMillis = savedAtMillis;
		}
	}
}
