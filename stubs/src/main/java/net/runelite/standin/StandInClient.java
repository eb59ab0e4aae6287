/*
 * Stand-in of the game behind RuneLite's Client. A person drives it with typed commands (see README.md):
 * login, hop, shop, walk, wall, object, gpu, chat, level, set and unset. The client thread is the Swing event
 * thread; the scene is 104x104 tiles round the player, with heights and colours computed from world coordinates.
 */
package net.runelite.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.MessageNode;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.World;
import net.runelite.api.WorldType;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.gpu.GpuPlugin;

public class StandInClient implements Client
{
	private static final int WORLD_VIEW_ID = -1;
	private static final int DRAW_DISTANCE = 25;
	private static final int CAMERA_BACK = 1400;
	private static final int CAMERA_UP = 1100;
	private static final int BABA_YAGA_SHOP = 418;

	private final EventBus eventBus;
	private final ConfigManager configManager;
	private final World[] worlds = readWorlds();
	private final Map<Integer, ChatLineBuffer> chatLineMap = new HashMap<>();
	private final Map<Integer, String> objectNames = new HashMap<>();
	private final Map<WorldPoint, WallObject> walls = new HashMap<>();
	private final Map<WorldPoint, GameObject> objects = new HashMap<>();
	private final GpuPlugin gpu = new GpuPlugin(this);
	private GameState gameState = GameState.LOGIN_SCREEN;
	private int world;
	private int totalLevel = 1500;
	private WorldPoint location = new WorldPoint(3222, 3218, 0);
	private Player player;
	private DrawCallbacks drawCallbacks;
	private int canvasWidth = 765;
	private int canvasHeight = 503;

	public StandInClient(EventBus eventBus, ConfigManager configManager)
	{
		this.eventBus = eventBus;
		this.configManager = configManager;
	}

	/** Posts a GameTick every 600 ms while logged in. */
	public void startTicking()
	{
		new Timer(600, e -> tick()).start();
	}

	/** The game view's size; the viewport fills it, as in resizable mode. */
	public void setCanvasSize(int width, int height)
	{
		canvasWidth = width;
		canvasHeight = height;
	}

	public void tick()
	{
		if (gameState == GameState.LOGGED_IN)
		{
			eventBus.post(new GameTick());
		}
	}

	/** Runs one typed command; call it on the client thread. */
	public void command(String line)
	{
		String[] words = line.trim().split("\\s+");
		switch (words[0])
		{
			case "login":
				world = Integer.parseInt(words[1]);
				gameState = GameState.LOGGED_IN;
				loadScene();
				System.out.println("Logged in to world " + world + " at " + location);
				break;
			case "logout":
				gameState = GameState.LOGIN_SCREEN;
				player = null;
				System.out.println("Logged out");
				break;
			case "hop":
				World target = worldById(Integer.parseInt(words[1]));
				if (target == null)
				{
					System.out.println("No world " + words[1] + " in the world list");
					break;
				}
				hopToWorld(target);
				break;
			case "level":
				totalLevel = Integer.parseInt(words[1]);
				System.out.println("Total level " + totalLevel);
				break;
			case "shop":
				// Baba Yaga's shop: astral rune 9075 and soul rune 566.
				eventBus.post(new ItemContainerChanged(BABA_YAGA_SHOP, new ItemContainer(new Item[]{
					new Item(9075, Integer.parseInt(words[1])), new Item(566, Integer.parseInt(words[2]))})));
				break;
			case "set":
				configManager.setConfiguration("essentialsplus", words[1], line.trim().split("\\s+", 3)[2]);
				break;
			case "unset":
				configManager.unsetConfiguration("essentialsplus", words[1]);
				break;
			case "walk":
				location = new WorldPoint(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
					words.length > 3 ? Integer.parseInt(words[3]) : 0);
				loadScene();
				System.out.println("Walked to " + location);
				break;
			case "wall":
				place(words, true);
				break;
			case "object":
				place(words, false);
				break;
			case "gpu":
				setDrawCallbacks(drawCallbacks == null ? gpu : null);
				System.out.println("GPU " + (drawCallbacks == null ? "off" : "on"));
				break;
			case "chat":
				for (ChatLineBuffer buffer : chatLineMap.values())
				{
					for (MessageNode node : buffer.getLines())
					{
						System.out.println("  " + node.getType() + ": " + node.getValue());
					}
				}
				break;
			default:
				System.out.println("Commands: login <world>, logout, hop <world>, level <total>, shop <astral> <soul>,"
					+ " set <key> <value>, unset <key>, walk <x> <y> [plane], wall <x> <y> <id> <name> <orientation>,"
					+ " object <x> <y> <id> <name> <sizeX> <sizeY> <rotation>, gpu, chat, quit");
		}
	}

	private void place(String[] words, boolean wall)
	{
		int x = Integer.parseInt(words[1]);
		int y = Integer.parseInt(words[2]);
		int id = Integer.parseInt(words[3]);
		objectNames.put(id, words[4].replace('_', ' '));
		int z = terrainHeight(x, y);
		if (wall)
		{
			WorldPoint point = new WorldPoint(x, y, location.getPlane());
			walls.put(point, new WallObject(id, point, Integer.parseInt(words[5]), 0, z,
				new BoxModel(128, 16, 320, (8 << 10) | (2 << 7) | 60), null));
		}
		else
		{
			int sizeX = Integer.parseInt(words[5]);
			int sizeY = Integer.parseInt(words[6]);
			int rotation = Integer.parseInt(words[7]) & 3;
			int footprintX = (rotation & 1) == 0 ? sizeX : sizeY;
			int footprintY = (rotation & 1) == 0 ? sizeY : sizeX;
			// The object stands on its south-west tile; its location is its centre tile.
			WorldPoint centre = new WorldPoint(x + (footprintX - 1) / 2, y + (footprintY - 1) / 2, location.getPlane());
			objects.put(new WorldPoint(x, y, location.getPlane()), new GameObject(id, centre, footprintX, footprintY, rotation * 512, z,
				new BoxModel(sizeX * 128, sizeY * 128, 256, (5 << 10) | (3 << 7) | 50)));
		}
		loadScene();
		System.out.println("Placed " + words[4] + " at " + x + ", " + y);
	}

	private void loadScene()
	{
		int baseX = (location.getX() - Perspective.SCENE_SIZE / 2) & ~7;
		int baseY = (location.getY() - Perspective.SCENE_SIZE / 2) & ~7;
		Tile[][][] tiles = new Tile[4][Perspective.SCENE_SIZE][Perspective.SCENE_SIZE];
		int[][][] heights = new int[4][Perspective.SCENE_SIZE + 1][Perspective.SCENE_SIZE + 1];
		for (int plane = 0; plane < 4; plane++)
		{
			for (int x = 0; x <= Perspective.SCENE_SIZE; x++)
			{
				for (int y = 0; y <= Perspective.SCENE_SIZE; y++)
				{
					int worldX = baseX + x;
					int worldY = baseY + y;
					heights[plane][x][y] = terrainHeight(worldX, worldY);
					if (x == Perspective.SCENE_SIZE || y == Perspective.SCENE_SIZE)
					{
						continue;
					}
					WorldPoint point = new WorldPoint(worldX, worldY, plane);
					boolean shaped = Math.floorMod(worldX * 3 + worldY * 5, 17) == 0;
					GameObject object = objects.get(point);
					tiles[plane][x][y] = new Tile(point, new Point(x, y),
						shaped ? null : new SceneTilePaint(terrainRgb(worldX, worldY)),
						shaped ? new SceneTileModel(new int[]{(20 << 10) | (4 << 7) | 40 + (worldX & 31), (20 << 10) | (4 << 7) | 50}) : null,
						walls.get(point), object == null ? new GameObject[0] : new GameObject[]{object});
				}
			}
		}
		Scene scene = new Scene(WORLD_VIEW_ID, baseX, baseY, tiles, heights, DRAW_DISTANCE);
		player = new Player(new WorldView(WORLD_VIEW_ID, scene, location.getPlane()), location);
	}

	private static int terrainHeight(int worldX, int worldY)
	{
		return -(int) Math.round(80 * Math.sin(worldX / 11.0) + 60 * Math.cos(worldY / 13.0));
	}

	private static int terrainRgb(int worldX, int worldY)
	{
		int red = 50 + ((worldX * 5) & 31);
		int green = 100 + ((worldX * 7 + worldY * 13) & 63);
		int blue = 30 + ((worldY * 3) & 31);
		return red << 16 | green << 8 | blue;
	}

	/** Paints one 8x8 zone of the scene as flat tiles; tiles holding a structure are drawn dark. */
	public void paintZone(Graphics2D graphics, Scene scene, int zoneX, int zoneZ)
	{
		int plane = location.getPlane();
		for (int x = zoneX * 8; x < zoneX * 8 + 8; x++)
		{
			for (int y = zoneZ * 8; y < zoneZ * 8 + 8; y++)
			{
				Tile tile = scene.getTiles()[plane][x][y];
				Polygon polygon = new Polygon();
				for (int[] corner : new int[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}})
				{
					Point point = Perspective.localToCanvas(this,
						new LocalPoint((x + corner[0]) * Perspective.LOCAL_TILE_SIZE, (y + corner[1]) * Perspective.LOCAL_TILE_SIZE), plane, 0);
					if (point == null)
					{
						break;
					}
					polygon.addPoint(point.getX(), point.getY());
				}
				if (polygon.npoints < 4)
				{
					continue;
				}
				boolean structure = tile.getWallObject() != null || tile.getGameObjects().length > 0;
				graphics.setColor(structure ? new Color(0x5A4E44)
					: tile.getSceneTilePaint() != null ? new Color(tile.getSceneTilePaint().getRBG()) : new Color(0x8A8A5A));
				graphics.fillPolygon(polygon);
			}
		}
	}

	/** Draws the scene through the installed draw callbacks, or itself when there are none. */
	public void paintScene(Graphics2D graphics)
	{
		if (gameState != GameState.LOGGED_IN || player == null)
		{
			return;
		}
		Scene scene = player.getWorldView().getScene();
		DrawCallbacks callbacks = drawCallbacks;
		if (callbacks != null)
		{
			callbacks.preSceneDraw(scene, graphics);
		}
		int playerX = location.getX() - scene.getBaseX();
		int playerY = location.getY() - scene.getBaseY();
		for (int zoneX = 0; zoneX < Perspective.SCENE_SIZE / 8; zoneX++)
		{
			for (int zoneZ = 0; zoneZ < Perspective.SCENE_SIZE / 8; zoneZ++)
			{
				int dx = zoneX * 8 + 4 - playerX;
				int dy = zoneZ * 8 + 4 - playerY;
				if (dx * dx + dy * dy > DRAW_DISTANCE * DRAW_DISTANCE)
				{
					continue;
				}
				if (callbacks != null)
				{
					callbacks.drawZoneOpaque(graphics, scene, zoneX, zoneZ);
				}
				else
				{
					paintZone(graphics, scene, zoneX, zoneZ);
				}
			}
		}
		if (callbacks != null)
		{
			callbacks.postSceneDraw(scene);
		}
		Point feet = Perspective.localToCanvas(this, player.getLocalLocation(), location.getPlane(), 0);
		if (feet != null)
		{
			graphics.setColor(Color.YELLOW);
			graphics.fillOval(feet.getX() - 5, feet.getY() - 14, 10, 14);
		}
		Widget worldMapOrb = getWidget(WidgetInfo.MINIMAP_WORLDMAP_ORB);
		Point orb = worldMapOrb.getCanvasLocation();
		graphics.setColor(new Color(0x246087));
		graphics.fillOval(orb.getX(), orb.getY(), worldMapOrb.getWidth(), worldMapOrb.getHeight());
	}

	public String status()
	{
		return gameState == GameState.LOGGED_IN
			? "World " + world + " at " + location + (drawCallbacks != null ? " (GPU: " + gpu.getLastFrameZones() + " zones)" : "")
			: "Login screen";
	}

	private World worldById(int id)
	{
		for (World candidate : worlds)
		{
			if (candidate.getId() == id)
			{
				return candidate;
			}
		}
		return null;
	}

	private static World[] readWorlds()
	{
		List<World> list = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
			StandInClient.class.getResourceAsStream("worlds.txt"), StandardCharsets.UTF_8)))
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				if (line.isBlank() || line.startsWith("#"))
				{
					continue;
				}
				String[] parts = line.trim().split("\\s+", 3);
				EnumSet<WorldType> types = EnumSet.noneOf(WorldType.class);
				if (parts[1].equals("members"))
				{
					types.add(WorldType.MEMBERS);
				}
				if (parts[2].contains("skill total"))
				{
					types.add(WorldType.SKILL_TOTAL);
				}
				list.add(new World(Integer.parseInt(parts[0]), types, parts[2]));
			}
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
		return list.toArray(new World[0]);
	}

	@Override
	public GameState getGameState()
	{
		return gameState;
	}

	@Override
	public int getWorld()
	{
		return world;
	}

	@Override
	public World[] getWorldList()
	{
		return worlds.clone();
	}

	/**
	 * Here the hop finishes at once, reloading the scene and adding a chat line; in the real
	 * client hopToWorld only starts a hop, and the game state passes through HOPPING over later
	 * ticks.
	 */
	@Override
	public void hopToWorld(World target)
	{
		gameState = GameState.HOPPING;
		world = target.getId();
		loadScene();
		gameState = GameState.LOGGED_IN;
		addChatMessage(ChatMessageType.GAMEMESSAGE, "", "You hop to world " + world + ".", null);
	}

	@Override
	public int getTotalLevel()
	{
		return totalLevel;
	}

	@Override
	public Widget getWidget(WidgetInfo info)
	{
		return getWidget(info.getId());
	}

	/**
	 * Only the world map orb exists here, at a fixed spot and only while logged in; any other id
	 * gives null, whereas the real client returns whichever widget is loaded.
	 */
	@Override
	public Widget getWidget(int componentId)
	{
		// The minimap's world map orb, at the canvas's top right.
		return gameState == GameState.LOGGED_IN && componentId == WidgetInfo.MINIMAP_WORLDMAP_ORB.getId()
			? new Widget(new Point(canvasWidth - 50, 105), 30, 30, 1699, false) : null;
	}

	@Override
	public int getCanvasWidth()
	{
		return canvasWidth;
	}

	@Override
	public int getCanvasHeight()
	{
		return canvasHeight;
	}

	@Override
	public ObjectComposition getObjectDefinition(int objectId)
	{
		String name = objectNames.get(objectId);
		return name == null ? null : new ObjectComposition(name);
	}

	/**
	 * The Swing event thread plays the client thread here; in RuneLite the client thread is the
	 * game's own loop thread, not the event thread.
	 */
	@Override
	public boolean isClientThread()
	{
		return SwingUtilities.isEventDispatchThread();
	}

	@Override
	public DrawCallbacks getDrawCallbacks()
	{
		return drawCallbacks;
	}

	@Override
	public void setDrawCallbacks(DrawCallbacks drawCallbacks)
	{
		this.drawCallbacks = drawCallbacks;
	}

	@Override
	public Player getLocalPlayer()
	{
		return gameState == GameState.LOGGED_IN ? player : null;
	}

	@Override
	public int getPlane()
	{
		return location.getPlane();
	}

	@Override
	public WorldView getWorldView(int id)
	{
		return id == WORLD_VIEW_ID && player != null ? player.getWorldView() : null;
	}

	/** The viewport fills the canvas, as in resizable mode. */
	@Override
	public int getViewportXOffset()
	{
		return 0;
	}

	@Override
	public int getViewportYOffset()
	{
		return 0;
	}

	@Override
	public int getViewportWidth()
	{
		return canvasWidth;
	}

	@Override
	public int getViewportHeight()
	{
		return canvasHeight;
	}

	/** The camera stands behind (south of) and above the player, looking north: x east, y north, z height. */
	@Override
	public double getCameraFpX()
	{
		return player.getLocalLocation().getX();
	}

	@Override
	public double getCameraFpY()
	{
		return player.getLocalLocation().getY() - CAMERA_BACK;
	}

	@Override
	public double getCameraFpZ()
	{
		LocalPoint local = player.getLocalLocation();
		return player.getWorldView().getTileHeight(local.getX(), local.getY(), location.getPlane()) - CAMERA_UP;
	}

	@Override
	public double getCameraFpPitch()
	{
		return Math.atan2(CAMERA_UP, CAMERA_BACK);
	}

	/**
	 * Always 0 here, so the camera never turns; the real client's yaw changes as the player
	 * rotates the camera.
	 */
	@Override
	public double getCameraFpYaw()
	{
		return 0;
	}

	/**
	 * Fixed at 512 here; in the game the scale follows the player's zoom.
	 */
	@Override
	public int getScale()
	{
		return 512;
	}

	/** The stand-in loads no expanded map. */
	@Override
	public int getExpandedMapLoading()
	{
		return 0;
	}

	/**
	 * The name and sender arguments are dropped here, while the real client keeps them on the
	 * message node; each message is also echoed to standard output.
	 */
	@Override
	public MessageNode addChatMessage(ChatMessageType type, String name, String message, String sender)
	{
		MessageNode node = new MessageNode(type, message);
		chatLineMap.computeIfAbsent(type.ordinal(), ignored -> new ChatLineBuffer()).add(node);
		System.out.println("[chat] " + message);
		return node;
	}

	@Override
	public Map<Integer, ChatLineBuffer> getChatLineMap()
	{
		return chatLineMap;
	}

	/**
	 * Only counts and prints the stored lines; the real client redraws the chatbox from them.
	 */
	@Override
	public void refreshChat()
	{
		int lines = 0;
		for (ChatLineBuffer buffer : chatLineMap.values())
		{
			lines += buffer.getLines().length;
		}
		System.out.println("[chat] refreshed, " + lines + " lines");
	}

	/**
	 * Prints the id and volume instead of playing a sound.
	 */
	@Override
	public void playSoundEffect(int soundId, int volume)
	{
		System.out.println("[sound] effect " + soundId + " at volume " + volume);
	}
}
