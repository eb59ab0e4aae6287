/*
 * Runs the Distant Gielinor parts through TestHost: tile and structure capture, cache files, the
 * load radius, a tick that comes before the cache folder is listed, the orb toggle, and the
 * boundary drawn through GPU draw callbacks. It also calls the overlay's vertex writer and
 * KnownTileColorizer directly. Most cases restart the host to prove that what was saved is read
 * back.
 */
package com.example.essentialsplus.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.essentialsplus.TestHost;
import com.example.essentialsplus.helpers.KnownTileMemory.ChunkData;
import com.example.essentialsplus.helpers.KnownTileMemory.ObjectChunkData;
import com.example.essentialsplus.helpers.KnownTileMemory.RememberedObject;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.runelite.api.Model;
import net.runelite.api.Scene;
import net.runelite.api.events.GameTick;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import org.junit.jupiter.api.Test;

class DistantGielinorTest
{
	/**
	 * Tiles 3222,3218 and 3150,3218 sit in 64-tile chunks 50,50 and 49,50, as the cache file names
	 * below show; FAR is about 2000 tiles east.
	 */
	private static final int HOME = KnownTileMemory.chunkKeyForWorld(3222, 3218, 0);
	private static final int FAR = KnownTileMemory.chunkKeyForWorld(5222, 3218, 0);

	private static <T extends Overlay> T overlay(TestHost host, Class<T> type)
	{
		for (Overlay overlay : host.runeLite.getInjector().getInstance(OverlayManager.class).getOverlays())
		{
			if (type.isInstance(overlay))
			{
				return type.cast(overlay);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then requires both the finished cache
	 * load and the published first snapshot.
	 */
	private static KnownTileMemory loaded(TestHost host) throws InterruptedException
	{
		KnownTileMemory memory = host.get(KnownTileMemory.class);
		for (int wait = 0; wait < 100 && !memory.isCacheLoadComplete(); wait++)
		{
			Thread.sleep(50);
		}
		assertTrue(memory.isCacheLoadComplete() && memory.isInitialCacheSnapshotPublished());
		return memory;
	}

	@Test
	void seenTilesAndStructuresAreSavedAndLoadedAgain() throws Exception
	{
		TestHost host = TestHost.fresh();
		host.commands("login 301", "wall 3220 3220 1001 Castle_wall 5", "object 3225 3225 1002 Stone_house 2 3 1",
			"object 3230 3230 1003 Oak_tree 1 1 0");
		loaded(host);
		host.tick();
		KnownTileMemory memory = host.get(KnownTileMemory.class);
		Scene scene = host.client.getLocalPlayer().getWorldView().getScene();
		int x = 3222 - scene.getBaseX();
		int y = 3218 - scene.getBaseY();
		// Index within a 64 by 64 chunk: 3222 & 63 = 22 and 3218 & 63 = 18, so 22 + 18 * 64 =
		// 1174.
		int index = (3222 & 63) | (3218 & 63) << 6;
		ChunkData chunk = memory.snapshotChunks().get(HOME);
		assertEquals(64 * 64, chunk.knownTileCount());
		// The stored colour is the RGB565 form of the scene tile paint's colour.
		assertEquals(Short.toUnsignedInt(KnownTileMemory.rgb565(scene.getTiles()[0][x][y].getSceneTilePaint().getRBG())),
			chunk.colorAt(index));
		int[][] heights = scene.getTileHeights()[0];
		// Corner heights come in the order (x, y), (x+1, y), (x+1, y+1), (x, y+1).
		assertArrayEquals(new int[]{heights[x][y], heights[x + 1][y], heights[x + 1][y + 1], heights[x][y + 1]},
			chunk.cornerHeights(index));
		ObjectChunkData objects = memory.snapshotObjectChunks().get(HOME);
		// Only the wall and the house are remembered; the oak tree placed alongside them is not
		// among the chunk's objects.
		assertEquals(2, objects.objects().size());
		RememberedObject house = objects.get(RememberedObject.identity(1, 1002, 3225, 3225));
		assertEquals(3, house.sizeX);
		assertEquals(2, house.sizeY);
		assertEquals(5, objects.get(RememberedObject.identity(0, 1001, 3220, 3220)).orientationA);
		Path cache = Path.of(memory.cacheDirectoryPath());
		// Cache files are named by plane and chunk coordinates, here 0, 50 and 50.
		assertTrue(Files.exists(cache.resolve("tiles-0-50-50.dat")) && Files.exists(cache.resolve("objects-0-50-50.dat")));
		assertTrue(memory.getRecentSavedCaptures(System.currentTimeMillis()).stream().anyMatch(event -> event.object));

		Map<Integer, ChunkData> before = memory.snapshotChunks();
		host.tick();
		// Identity, not equality: a tick with no new data must not publish a new map.
		assertTrue(before == memory.snapshotChunks(), "an unchanged scene keeps the snapshot");
		host.stop();

		host = TestHost.restart();
		host.commands("login 301");
		memory = loaded(host);
		assertEquals(chunk.colorAt(index), memory.snapshotChunks().get(HOME).colorAt(index));
		RememberedObject reloaded = memory.snapshotObjectChunks().get(HOME).get(RememberedObject.identity(1, 1002, 3225, 3225));
		assertEquals(house.color, reloaded.color);
		assertArrayEquals(house.detailedVertices, reloaded.detailedVertices);
		host.stop();
	}

	@Test
	void loadRadiusLeavesFarChunksUnreadAndReleasedChunksComeBack() throws Exception
	{
		TestHost host = TestHost.fresh();
		host.commands("login 301", "wall 3220 3220 1001 Castle_wall 1");
		loaded(host);
		host.tick().commands("walk 5222 3218", "wall 5220 3220 1001 Castle_wall 1");
		host.tick();
		// Set before stopping, so the restarted memory uses the 256 radius and leaves the far
		// chunk unread at home.
		host.plugin.setHelperOption("knownTileLoadRadius", 256);
		host.stop();

		host = TestHost.restart();
		host.commands("login 301");
		KnownTileMemory memory = loaded(host);
		assertNotNull(memory.snapshotObjectChunks().get(HOME));
		assertNull(memory.snapshotChunks().get(FAR));

		host.commands("walk 5222 3218");
		host.tick();
		assertNull(memory.snapshotChunks().get(HOME));
		// Walking far releases the home tiles and reads the far chunk from its cache file; walking
		// back reads home again.
		assertNotNull(memory.snapshotObjectChunks().get(FAR), "the far wall comes from the cache");
		host.commands("walk 3222 3218");
		host.tick();
		assertNotNull(memory.snapshotObjectChunks().get(HOME), "the home wall is read again");
		assertNull(memory.snapshotChunks().get(FAR));
		host.stop();
	}

	@Test
	void aTickBeforeTheCacheIsListedKeepsTheStoredTiles() throws Exception
	{
		int west = KnownTileMemory.chunkKeyForWorld(3150, 3218, 0);
		TestHost host = TestHost.fresh();
		host.commands("login 301");
		loaded(host);
		host.commands("walk 3150 3218").tick();
		ChunkData stored = host.get(KnownTileMemory.class).snapshotChunks().get(west);
		host.stop();
		// Saved bytes are taken after stop so they can be compared after the restarted memory has
		// run.
		Path file = Path.of(host.get(KnownTileMemory.class).cacheDirectoryPath()).resolve("tiles-0-49-50.dat");
		byte[] saved = Files.readAllBytes(file);

		host = TestHost.restart();
		host.commands("login 301");
		KnownTileMemory memory = host.get(KnownTileMemory.class);
		memory.stop();
		// The loader cannot list the folder while this thread holds the memory: the tick comes first.
		synchronized (memory)
		{
			memory.start();
			// The tick runs before the loader has listed the cache; the stored tiles must still
			// load and the file's bytes must stay the same.
			memory.onGameTick(new GameTick());
		}
		loaded(host);
		ChunkData remembered = memory.snapshotChunks().get(west);
		assertEquals(stored.knownTileCount(), remembered.knownTileCount());
		// Visits each known index; nextKnownIndex returns a negative value when none remains.
		for (int index = stored.nextKnownIndex(0); index >= 0; index = stored.nextKnownIndex(index + 1))
		{
			assertEquals(stored.colorAt(index), remembered.colorAt(index));
		}
		assertArrayEquals(saved, Files.readAllBytes(file));
		host.stop();
	}

	@Test
	void orbClickSwitchesDistantGielinor() throws Exception
	{
		TestHost host = TestHost.fresh();
		host.commands("login 301");
		DistantGielinorOrbOverlay orb = overlay(host, DistantGielinorOrbOverlay.class);
		BufferedImage image = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB);
		orb.render(image.createGraphics());
		// The orb sits 18 pixels under the minimap orb widget (x 715, y 105, 30 wide).
		assertTrue((image.getRGB(730, 164) >>> 24) == 255);
		MouseManager mouse = host.runeLite.getInjector().getInstance(MouseManager.class);
		// The first press turns the option off from its default of on, and the second turns it
		// back on. Each press is consumed, so it does not reach the game.
		for (boolean expected : new boolean[]{false, true})
		{
			MouseEvent press = new MouseEvent(new JPanel(), MouseEvent.MOUSE_PRESSED, 0, 0, 730, 164, 1, false,
				MouseEvent.BUTTON1);
			mouse.dispatch(press, (listener, event) -> listener.mousePressed(event));
			assertTrue(press.isConsumed());
			assertEquals(expected, host.config().knownTileMemory());
		}
		host.stop();
	}

	@Test
	void boundaryWallStandsAtTheEdgeOfTheZonesTheGpuDrew() throws Exception
	{
		TestHost host = TestHost.fresh();
		host.commands("login 301", "gpu");
		host.tick();
		// With the boundary on, the client's draw callbacks are a proxy rather than the GPU plugin
		// itself. The overlay draws no boundary until a scene has been painted through them.
		assertTrue(Proxy.isProxyClass(host.client.getDrawCallbacks().getClass()));
		KnownTileOverlay overlay = overlay(host, KnownTileOverlay.class);
		assertEquals(0, whitePixels(overlay));
		SwingUtilities.invokeAndWait(() -> host.client.paintScene(
			new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB).createGraphics()));
		assertTrue(whitePixels(overlay) > 200);

		host.commands("set distantGielinorRenderBoundary false");
		host.tick();
		TestHost.flush();
		// Turning the boundary off restores the GPU plugin as the draw callbacks, and the overlay
		// draws nothing.
		assertTrue(host.client.getDrawCallbacks() instanceof GpuPlugin);
		assertEquals(0, whitePixels(overlay));
		host.stop();
	}

	private static int whitePixels(KnownTileOverlay overlay)
	{
		BufferedImage image = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB);
		overlay.render(image.createGraphics());
		int white = 0;
		for (int x = 0; x < image.getWidth(); x++)
		{
			for (int y = 0; y < image.getHeight(); y++)
			{
				// The mask keeps the high nibble of each byte. A pixel counts when its colour
				// nibbles are all F and its alpha nibble is E or F, that is, nearly opaque
				// near-white.
				white += (image.getRGB(x, y) & 0xF0F0F0F0) == 0xE0F0F0F0 || (image.getRGB(x, y) & 0xF0F0F0F0) == 0xF0F0F0F0 ? 1 : 0;
			}
		}
		return white;
	}

	@Test
	void rememberedObjectVertexCountIsWhatTheOverlayWrites() throws Exception
	{
		// Reflection reaches the private static writer; invoke passes null as the receiver with an
		// empty map and 0.
		Method append = KnownTileOverlay.class.getDeclaredMethod("appendRememberedObject",
			ByteBuffer.class, RememberedObject.class, Map.class, int.class);
		append.setAccessible(true);
		short[] triangles = new short[18];
		for (RememberedObject object : new RememberedObject[]{
			new RememberedObject(1, 0, 3200, 3200, 0x13, 0x20, 0, 1, 1, 0, 200, (short) 0, null),
			new RememberedObject(2, 1, 3200, 3200, 0, 0, 1, 2, 3, 0, 200, (short) 0, triangles)})
		{
			ByteBuffer buffer = ByteBuffer.allocate(4096);
			append.invoke(null, buffer, object, Map.of(), 0);
			// Each vertex takes 18 bytes, so the bytes written divided by 18 must equal
			// vertexCount, both without triangles and with an 18-entry array.
			assertEquals(buffer.position() / 18, object.vertexCount());
		}
	}

	@Test
	void modelColourIsTheMeanOfItsVisibleFaces()
	{
		// Packed as hue << 10 | saturation << 7 | lightness. Hue 0 gives about (247, 19, 8), and
		// hue 43 falls in sector 4, about (27, 8, 247).
		int red = 0 << 10 | 7 << 7 | 64;
		int blue = 43 << 10 | 7 << 7 | 64;
		// getFaceColors1 returns three colours, and every other call, including getFaceColors3,
		// returns red, blue, -2. The third face is therefore hidden and the mean covers red and
		// blue only.
		Model model = (Model) Proxy.newProxyInstance(Model.class.getClassLoader(), new Class<?>[]{Model.class},
			(proxy, method, args) -> method.getName().equals("getFaceColors1")
				? new int[]{red, blue, 21 << 10 | 7 << 7 | 64} : new int[]{red, blue, -2});
		KnownTileColorizer colorizer = new KnownTileColorizer();
		assertEquals(KnownTileColorizer.averageRgb(KnownTileColorizer.hslToRgb(red), KnownTileColorizer.hslToRgb(blue)),
			colorizer.renderableColor(null, model));
		assertTrue(KnownTileColorizer.hslToRgb(red) >> 16 > 240 && (KnownTileColorizer.hslToRgb(red) & 0xffff) < 0x2000);
		assertEquals(-1, colorizer.renderableColor(null, null));
		// Each channel averages with integer division: (255 + 0) / 2 = 127 = 0x7F for red and
		// blue, with green 0.
		assertEquals(0x7F007F, KnownTileColorizer.averageRgb(0xFF0000, 0x0000FF));
	}
}
