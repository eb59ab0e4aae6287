/*
 * Shows remembered terrain and objects from KnownTileMemory beyond the client's loaded scene as an
 * OpenGL mesh, and marks the edge of the scene zones the host renderer drew. Each game tick the
 * GPU plugin's DrawCallbacks are wrapped in a reflective proxy that forwards every call and
 * records the zones passed to drawZoneOpaque between preSceneDraw and postSceneDraw; render turns
 * the last complete zone set into translucent walls and outlines with a Java2D camera projection.
 * For the mesh, drawUnderScene diffs memory snapshots by 128-tile region, a single background
 * thread builds vertex buffers, and at most one finished region is uploaded per call before all
 * regions are drawn with the host's own world projection. Shaders choose tile, chunk, coarse and
 * object detail layers by distance, and the GL drawing methods save the state they change and
 * restore it afterwards.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.example.essentialsplus.helpers.KnownTileMemory.ChunkData;
import com.example.essentialsplus.helpers.KnownTileMemory.ObjectChunkData;
import com.example.essentialsplus.helpers.KnownTileMemory.RememberedObject;
import com.google.inject.Inject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnownTileOverlay extends Overlay
{
	private static final Logger log = LoggerFactory.getLogger(KnownTileOverlay.class);
	/** Large distant terrain cell. */
	private static final int COARSE_TILE_SIZE = 128;
	/** short x/height/y + short colour + four short LOD centres + short LOD type. */
	private static final int VERTEX_BYTES = 18;

	// Vertex LOD types; the shaders select visibility and placement by these values.
	private static final int LOD_TILE = 0;
	/**
	 * Each value is written as the last short of a vertex and tested in the vertex shader: 0 to 2
	 * are terrain layers picked by chunk and region distance, 3 and 4 are object proxy and detail
	 * meshes split by the object detail distance, and 5 to 7 pass at every distance.
	 */
	private static final int LOD_CHUNK = 1;
	private static final int LOD_COARSE = 2;
	private static final int LOD_OBJECT = 3;
	private static final int LOD_OBJECT_DETAIL = 4;
	private static final int LOD_OBJECT_FALLBACK = 5;
	private static final int LOD_WALL_DIAGONAL = 6;
	private static final int LOD_BOUNDARY_FRAME = 7;

	private static final boolean GPU_BOUNDARY_DIAGNOSTIC_ONLY = true;
	// Heights of the bottom and top of the GPU boundary frame.
	private static final int GPU_BOUNDARY_FRAME_BOTTOM = 1800;
	/**
	 * Smaller height values are higher here, as topHeight = baseHeight - height shows in
	 * appendRememberedObject, so -6000 places the frame's top far above its bottom.
	 */
	private static final int GPU_BOUNDARY_FRAME_TOP = -6000;
	/**
	 * Height of the translucent boundary walls, subtracted from the ground sample because smaller
	 * heights are higher.
	 */
	private static final int GPU_BOUNDARY_WALL_HEIGHT = 768;
	/** Lowers the wall base slightly below the ground. */
	private static final int GPU_BOUNDARY_GROUND_SINK = 24;
	/**
	 * Longest wall piece in local units, four tiles at 128 units each; longer edges are split so
	 * each piece follows the ground height under its own ends.
	 */
	private static final int GPU_BOUNDARY_WALL_SEGMENT = 512;
	/**
	 * Minimum camera-space depth a point may have before projection; anything nearer is clipped to
	 * this plane so the perspective divide never reaches zero or flips sign.
	 */
	private static final float GPU_BOUNDARY_NEAR_PLANE = 50.0F;

	/** Approximate height used as a placement anchor for town labels. */
	private static final int TOWN_LABEL_HEIGHT = 900;
	private static final double TOWN_LABEL_BOB_HEIGHT = 24.0;

	/** Town centre tiles and approximate footprints in tiles. */
	private static final TownLabel[] TOWN_LABELS = {
		new TownLabel("Varrock", 3213, 3424, 128, 128),
		new TownLabel("Lumbridge", 3222, 3218, 96, 112),
		new TownLabel("Falador", 2966, 3380, 96, 96),
		new TownLabel("Edgeville", 3094, 3494, 64, 56),
		new TownLabel("Draynor Village", 3092, 3245, 48, 48),
		new TownLabel("Al Kharid", 3293, 3173, 56, 64),
		new TownLabel("Port Sarim", 3025, 3218, 80, 48),
		new TownLabel("Rimmington", 2957, 3214, 48, 40),
		new TownLabel("Taverley", 2895, 3450, 64, 52),
		new TownLabel("Catherby", 2808, 3438, 56, 40),
		new TownLabel("Seers' Village", 2726, 3486, 64, 52),
		new TownLabel("East Ardougne", 2662, 3305, 128, 112),
		new TownLabel("Yanille", 2603, 3092, 64, 64),
		new TownLabel("Canifis", 3490, 3488, 52, 48),
		new TownLabel("Brimhaven", 2757, 3179, 80, 64),
		new TownLabel("Rellekka", 2659, 3658, 80, 56),
		new TownLabel("Tree Gnome Stronghold", 2461, 3444, 112, 96),
		new TownLabel("Shilo Village", 2852, 2955, 56, 56),
		new TownLabel("Barbarian Village", 3080, 3420, 48, 40),
		new TownLabel("Ferox Enclave", 3130, 3630, 56, 52)
	};

	/**
	 * Attributes follow the 18-byte layout set up in createGpuMeshRegion. Hidden vertices are
	 * moved to (2,2,2,1), outside the clip volume, so whole triangles of a rejected level are
	 * clipped away. Visible ones decode the RGB565 colour into three 0..1 channels (0xF800 becomes
	 * pure red) and are placed with the host's world projection after subtracting sceneOrigin and
	 * scaling tiles by 128 local units. objectDistance is measured from lodCenters.xy, which holds
	 * the object anchor for object vertices.
	 */
	private static final String VERTEX_SHADER = "#version 330 core\n"
		+ "layout(location=0) in vec3 tilePosition;\n"
		+ "layout(location=1) in uint packedColor;\n"
		+ "layout(location=2) in ivec4 lodCenters;\n"
		+ "layout(location=3) in uint lodType;\n"
		+ "uniform mat4 worldProjection;\n"
		+ "uniform vec2 sceneOrigin;\n"
		+ "uniform vec2 playerPosition;\n"
		+ "uniform float nearDistanceSquared;\n"
		+ "uniform float mediumDistanceSquared;\n"
		+ "uniform float objectDetailDistanceSquared;\n"
		+ "flat out vec3 tileColor;\n"
		+ "flat out uint meshKind;\n"
		+ "out vec2 tileWorldPosition;\n"
		+ "out vec3 terrainPosition;\n"
		+ "void main(){\n"
		// Tiles are shown near the player, 64-tile chunk quads beyond the near
		// distance and 128-tile coarse quads beyond the medium distance.
		+ "  vec2 chunkDelta=vec2(lodCenters.xy)-playerPosition;\n"
		+ "  vec2 groupDelta=vec2(lodCenters.zw)-playerPosition;\n"
		+ "  float chunkDistance=dot(chunkDelta,chunkDelta);\n"
		+ "  float groupDistance=dot(groupDelta,groupDelta);\n"
		+ "  float objectDistance=dot(chunkDelta,chunkDelta);\n"
		+ "  bool visible=(lodType==0u && chunkDistance<=nearDistanceSquared && groupDistance<=mediumDistanceSquared)\n"
		+ "    || (lodType==1u && chunkDistance>nearDistanceSquared && groupDistance<=mediumDistanceSquared)\n"
		+ "    || (lodType==2u && groupDistance>mediumDistanceSquared)\n"
		+ "    || (lodType==3u && objectDistance>objectDetailDistanceSquared)\n"
		+ "    || (lodType==4u && objectDistance<=objectDetailDistanceSquared)\n"
		+ "    || lodType==5u || lodType==6u || lodType==7u;\n"
		+ "  vec2 objectPosition=vec2(lodCenters.xy)+tilePosition.xz/128.0;\n"
		// Object detail, diagonal walls and the boundary frame hold local-unit
		// offsets from lodCenters.xy rather than absolute tile positions.
		+ "  bool objectLocal=lodType==4u || lodType==6u || lodType==7u;\n"
		+ "  vec2 mapPosition=objectLocal ? objectPosition-sceneOrigin : tilePosition.xz-sceneOrigin;\n"
		+ "  vec3 localPosition=vec3(mapPosition.x*128.0,tilePosition.y,mapPosition.y*128.0);\n"
		+ "  meshKind=lodType;\n"
		+ "  tileWorldPosition=objectLocal ? objectPosition : tilePosition.xz;\n"
		+ "  terrainPosition=localPosition;\n"
		+ "  if(!visible){ gl_Position=vec4(2.0,2.0,2.0,1.0); tileColor=vec3(0.0); return; }\n"
		+ "  float colorValue=float(packedColor);\n"
		+ "  tileColor=vec3(floor(colorValue/2048.0)/31.0, mod(floor(colorValue/32.0),64.0)/63.0, mod(colorValue,32.0)/31.0);\n"
		+ "  gl_Position=worldProjection*vec4(localPosition,1.0);\n"
		+ "}\n";

	/**
	 * Discards every fragment whose world tile lies inside nativeSceneBounds, so the host's own
	 * scene shows there; the boundary frame is exempt and drawn white. Detail-mesh fragments get a
	 * flat shade from the screen-space derivative normal, between 0.6 and 1.0 of the base colour,
	 * while other kinds keep their baked colour.
	 */
	private static final String FRAGMENT_SHADER = "#version 330 core\n"
		+ "flat in vec3 tileColor;\n"
		+ "flat in uint meshKind;\n"
		+ "in vec2 tileWorldPosition;\n"
		+ "in vec3 terrainPosition;\n"
		+ "uniform vec4 nativeSceneBounds;\n"
		+ "out vec4 outputColor;\n"
		+ "void main(){\n"
		+ "  if(meshKind!=7u && tileWorldPosition.x>=nativeSceneBounds.x && tileWorldPosition.x<nativeSceneBounds.z\n"
		+ "    && tileWorldPosition.y>=nativeSceneBounds.y && tileWorldPosition.y<nativeSceneBounds.w) discard;\n"
		+ "  if(meshKind==7u){ outputColor=vec4(1.0); return; }\n"
		+ "  float terrainShade=1.0;\n"
		+ "  if(meshKind==4u){\n"
		+ "    vec3 normal=normalize(cross(dFdx(terrainPosition),dFdy(terrainPosition)));\n"
		+ "    vec3 lightDirection=normalize(vec3(-0.4,0.8,-0.5));\n"
		+ "    terrainShade=0.60+0.40*abs(dot(normal,lightDirection));\n"
		+ "  }\n"
		+ "  outputColor=vec4(tileColor*terrainShade,1.0);\n"
		+ "}\n";

	private final Client client;
	private final ClientThread clientThread;
	private final EssentialsPlusConfig config;
	private final KnownTileMemory memory;
	/**
	 * One daemon worker at minimum priority builds vertex buffers off the thread that draws; see
	 * createMeshBuilder.
	 */
	private final ExecutorService meshBuilder = createMeshBuilder();
	/**
	 * Guards pendingMeshRegions, meshBuilderRunning and nextMeshRevision, which both the
	 * requesting thread and the builder thread touch.
	 */
	private final Object meshBuildLock = new Object();
	/**
	 * Queued build requests by region key. The LinkedHashMap keeps the nearest-first order from
	 * requestMeshRegions, and a later put for the same region replaces the request in place, so
	 * repeated edits build once with the newest snapshot.
	 */
	private final Map<Long, MeshRegionRequest> pendingMeshRegions = new LinkedHashMap<>();
	/**
	 * Finished regions waiting for upload. With room for only two, the builder blocks in put until
	 * uploadReadyMeshRegions polls, which bounds how much built vertex memory waits at once.
	 */
	private final BlockingQueue<MeshRegionData> readyMeshRegions = new ArrayBlockingQueue<>(2);
	/**
	 * Newest revision issued per region; a finished region carrying an older revision is dropped
	 * at upload, so an out-of-date build never replaces newer geometry.
	 */
	private final Map<Long, Long> latestRegionRevisions = new HashMap<>();
	/**
	 * Uploaded GL buffers per region key, created, replaced and deleted only by the GL drawing
	 * path.
	 */
	private final Map<Long, GpuMeshRegion> gpuMeshRegions = new HashMap<>();
	/**
	 * The installed proxy and the GPU callbacks it forwards to; stop puts wrappedCallbacks back
	 * only while callbackProxy is still the client's active DrawCallbacks.
	 */
	private volatile DrawCallbacks callbackProxy;
	private volatile DrawCallbacks wrappedCallbacks;
	/**
	 * Snapshots last passed to requestMeshRegions; compared by reference against each new snapshot
	 * to find changed regions.
	 */
	private Map<Integer, KnownTileMemory.ChunkData> requestedChunks;
	private Map<Integer, KnownTileMemory.ObjectChunkData> requestedObjectChunks;
	/**
	 * True while a build task is submitted or running; set and cleared under meshBuildLock so a
	 * request never lands without a worker to take it.
	 */
	private boolean meshBuilderRunning;
	private long nextMeshRevision;
	// -1 forces a full mesh request on the first plane that is drawn.
	private volatile int gpuMeshPlane = -1;
	private boolean gpuMeshInitialized;

	/**
	 * Scratch buffer for the 16 floats of the host's projection matrix, reused every frame.
	 */
	private final FloatBuffer gpuProjection = BufferUtils.createFloatBuffer(16);
	/**
	 * Holds the four colour-write flags read before drawing so they can be put back afterwards.
	 */
	private final ByteBuffer previousColorMask = BufferUtils.createByteBuffer(4);
	/**
	 * Context the GL names below were created in; a different value from GL.getCapabilities()
	 * means they all have to be rebuilt.
	 */
	private GLCapabilities gpuCapabilities;
	private int gpuProgram;
	/**
	 * Host program last seen bound while drawing and the location of its worldProj uniform, cached
	 * until a different program is bound; -1 means the uniform was not found and drawing is
	 * skipped.
	 */
	private int gpuWorldProgram;
	private int gpuWorldProjectionLocation = -1;
	// Captured from the GPU world projection in drawGpuMesh and used to
	// project town points onto the canvas.
	private volatile TownProjection townProjection;
	/**
	 * Uniform locations in gpuProgram, filled after a successful link.
	 */
	private int gpuProjectionLocation;
	private int gpuOriginLocation;
	private int gpuPlayerLocation;
	private int gpuNearDistanceLocation;
	private int gpuMediumDistanceLocation;
	private int gpuObjectDetailDistanceLocation;
	private int gpuNativeSceneBoundsLocation;
	/**
	 * Reusable VAO and buffer for the 24-vertex frame drawn by drawGpuBoundaryFrame.
	 */
	private GpuMeshRegion gpuBoundaryFrameMesh;
	private float gpuBoundaryCameraX;
	private float gpuBoundaryCameraZ;
	private boolean gpuBoundaryCameraReady;
	/**
	 * Latest frame box with its projection, published through a volatile field so another thread
	 * can read a complete object.
	 */
	private volatile BoundaryDiagnosticFrame boundaryDiagnosticFrame;
	/**
	 * Zones reported by drawZoneOpaque for gpuBoundaryScene during the frame in progress.
	 */
	private final Set<Long> gpuBoundaryZones = new HashSet<>();
	private Scene gpuBoundaryScene;
	/**
	 * Completed zone set of the last finished frame, replaced as a whole so readers never see it
	 * half-built.
	 */
	private volatile BoundaryZoneFrame boundaryZoneFrame;
	private boolean gpuRenderFailed;
	private boolean gpuErrorLogged;

	/**
	 * Returns a single-thread executor whose daemon thread does not keep the JVM alive and runs at
	 * minimum priority, so mesh building yields to the client's own threads.
	 */
	private static ExecutorService createMeshBuilder()
	{
		ThreadFactory threadFactory = task ->
		{
			Thread thread = new Thread(task, "EssentialsPlus Distant Gielinor mesh");
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		};
		return Executors.newSingleThreadExecutor(threadFactory);
	}

	@Inject
	KnownTileOverlay(Client client, ClientThread clientThread, EssentialsPlusConfig config, KnownTileMemory memory)
	{
		this.client = client;
		this.clientThread = clientThread;
		this.config = config;
		this.memory = memory;

		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
		setPriority(0.0f);
	}

	/**
	 * Removes the callback proxy and drops capture state. Off the client thread it reschedules
	 * itself there and returns at once, so the DrawCallbacks swap and the zone fields are only
	 * changed on the client thread. The wrapped callbacks are restored only if the proxy is still
	 * installed; if the client holds some other DrawCallbacks, that one is left in place.
	 */
	public void stop()
	{
		if (!client.isClientThread())
		{
			clientThread.invokeLater(this::stop);
			return;
		}
		DrawCallbacks installed = callbackProxy;
		if (installed != null && client.getDrawCallbacks() == installed)
		{
			client.setDrawCallbacks(wrappedCallbacks);
		}
		// Cleared whether or not the proxy was installed, so the next onGameTick starts from
		// scratch.
		callbackProxy = null;
		wrappedCallbacks = null;
		gpuBoundaryScene = null;
		gpuBoundaryZones.clear();
		boundaryZoneFrame = null;
	}

	/**
	 * Runs each game tick: with memory inactive or either config flag off it calls stop. Otherwise
	 * it wraps the client's current DrawCallbacks in a proxy when they belong to the GPU plugin
	 * and are not already the proxy.
	 */
	@Subscribe
	public void onGameTick(GameTick ignored)
	{
		if (!memory.isActive() || !config.knownTileMemory() || !config.distantGielinorRenderBoundary())
		{
			stop();
			return;
		}

		DrawCallbacks current = client.getDrawCallbacks();
		if (current == callbackProxy)
		{
			return;
		}

		// A different callbacks object is active, so references to the old pair are dropped before
		// deciding whether to wrap the new one.
		callbackProxy = null;
		wrappedCallbacks = null;
		if (!isGpuCallbacks(current))
		{
			// Only the GPU plugin's callbacks are wrapped.
			return;
		}

		wrappedCallbacks = current;
		// The proxy forwards every call to the wrapped callbacks first and then watches three
		// methods: preSceneDraw starts a capture for the player's scene, drawZoneOpaque adds a
		// zone coordinate pair, and postSceneDraw publishes the set.
		callbackProxy = (DrawCallbacks) Proxy.newProxyInstance(
			DrawCallbacks.class.getClassLoader(),
			new Class<?>[]{DrawCallbacks.class},
			(proxy, method, args) ->
		{
			Object result;
			try
			{
				result = method.invoke(current, args);
			}
			catch (InvocationTargetException e)
			{
				// Unwraps reflection's wrapper so the caller sees the exception the GPU plugin
				// threw rather than InvocationTargetException.
				throw e.getCause();
			}
			String methodName = method.getName();
			if ("preSceneDraw".equals(methodName) && args != null
				&& args.length > 0 && args[0] instanceof Scene)
			{
				Scene scene = (Scene) args[0];
				// Captures only the scene of the player's own world view, so other world views
				// drawn in the same frame don't mix their zones in.
				if (isCurrentScene(scene))
				{
					beginBoundaryZoneCapture(scene);
				}
			}
			else if ("drawZoneOpaque".equals(methodName) && args != null
				&& args.length > 3 && args[1] instanceof Scene
				&& args[2] instanceof Number && args[3] instanceof Number)
			{
				// args[1] is the scene and args[2], args[3] the zone x and y; the type checks
				// above keep a call with other arguments from throwing a ClassCastException.
				captureBoundaryZone((Scene) args[1], ((Number) args[2]).intValue(), ((Number) args[3]).intValue());
			}
			else if ("postSceneDraw".equals(methodName) && args != null
				&& args.length > 0 && args[0] instanceof Scene)
			{
				finishBoundaryZoneCapture((Scene) args[0]);
			}
			return result;
		});
		client.setDrawCallbacks(callbackProxy);
	}

	/**
	 * True when the scene belongs to the local player's world view; false when there is no player
	 * or no world view.
	 */
	private boolean isCurrentScene(Scene scene)
	{
		Player player = client.getLocalPlayer();
		WorldView playerWorldView = player == null ? null : player.getWorldView();
		return playerWorldView != null && scene.getWorldViewId() == playerWorldView.getId();
	}

	/**
	 * Starts a fresh zone set for this scene; zones from an earlier frame are discarded.
	 */
	private void beginBoundaryZoneCapture(Scene scene)
	{
		gpuBoundaryScene = scene;
		gpuBoundaryZones.clear();
	}

	/**
	 * Zones for any scene other than the one being captured are ignored.
	 */
	private void captureBoundaryZone(Scene scene, int zoneX, int zoneY)
	{
		if (scene == gpuBoundaryScene)
		{
			gpuBoundaryZones.add(boundaryZoneKey(zoneX, zoneY));
		}
	}

	/**
	 * Publishes a copy of the captured zones with the scene's world view id and the zone offset of
	 * the current plane, or null when no zone was drawn, then resets capture so stray callbacks
	 * after postSceneDraw add nothing. A negative plane is read as plane 0.
	 */
	private void finishBoundaryZoneCapture(Scene scene)
	{
		if (scene != gpuBoundaryScene)
		{
			return;
		}
		int plane = Math.max(0, client.getPlane());
		int zoneOffset = boundaryZoneOffset(scene, plane);
		boundaryZoneFrame = gpuBoundaryZones.isEmpty() ? null :
			new BoundaryZoneFrame(scene.getWorldViewId(), zoneOffset, new HashSet<>(gpuBoundaryZones));
		gpuBoundaryScene = null;
		gpuBoundaryZones.clear();
	}

	/**
	 * Number of 8-tile zones the extended tile array reaches past the normal scene on each side:
	 * the extra width is halved and divided by 8. An extended plane 64 tiles wider than SCENE_SIZE
	 * gives 64 / 16 = 4. Returns 0 when the extended tiles or the plane are missing.
	 */
	private static int boundaryZoneOffset(Scene scene, int plane)
	{
		Tile[][][] tiles = scene.getExtendedTiles();
		if (tiles == null || plane < 0 || plane >= tiles.length || tiles[plane] == null)
		{
			return 0;
		}
		return Math.max(0, (tiles[plane].length - Perspective.SCENE_SIZE) / (8 * 2));
	}

	/**
	 * Packs zone x into the high 32 bits and zone y into the low 32; masking y keeps a negative y
	 * from filling the high half with sign bits, so (3, -1) becomes 0x00000003FFFFFFFF.
	 */
	private static long boundaryZoneKey(int zoneX, int zoneY)
	{
		return ((long) zoneX << 32) | (zoneY & 0xffffffffL);
	}

	/**
	 * Compares the runtime class name exactly, so a subclass does not match; a null callbacks
	 * object gives false.
	 */
	private static boolean isGpuCallbacks(DrawCallbacks callbacks)
	{
		// Only RuneLite's GPU plugin callbacks are wrapped.
		return callbacks != null
			&& "net.runelite.client.plugins.gpu.GpuPlugin".equals(callbacks.getClass().getName());
	}

	/**
	 * Draws nothing unless memory is active, the memory option is on and the client is logged in;
	 * the boundary walls are drawn only with the render-boundary option on. Returns null in every
	 * case, reserving no layout space.
	 */
	@Override
	public Dimension render(Graphics2D graphics)
	{
		if (!memory.isActive() || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}

		if (config.distantGielinorRenderBoundary())
		{
			drawBoundaryDiagnostic(graphics);
		}
		return null;
	}

	/**
	 * Draws a legend panel centred across x..right with the LOD distances, the object detail
	 * split, the cache directory and the newest saved capture. Distances are clamped with the same
	 * bounds drawGpuMesh sends to the shader, so the legend shows the thresholds in use: a near
	 * distance of 25000 shows as 20000. Font, colour and paint are restored in finally.
	 */
	private void drawLodGuide(Graphics2D graphics, int x, int y, int right, long now)
	{
		Font oldFont = graphics.getFont();
		Color oldColor = graphics.getColor();
		Paint oldPaint = graphics.getPaint();
		try
		{
			final int configuredNear = Math.max(0, Math.min(20000, config.knownTileNearDistance()));
			// Medium is at least near + 1 so the chunk band between the two is never empty or
			// inverted.
			final int configuredMedium = Math.max(configuredNear + 1, Math.min(6000, config.knownTileMediumDistance()));
			final int configuredObjectDetail = Math.max(0, Math.min(2000, config.knownTileObjectDetailDistance()));
			final String terrain = "Terrain: Tile \u2264" + configuredNear
				+ "  \u00b7  Chunk \u2264" + configuredMedium + "  \u00b7  Coarse >" + configuredMedium;
			// Zero turns the detail mesh off: drawGpuMesh then sends -1, so only the proxy layer
			// passes the shader's distance test.
			final String objectDetail = configuredObjectDetail == 0
				? "Objects: Mesh off  \u00b7  Proxy all distances"
				: "Objects: Mesh \u2264" + configuredObjectDetail + "  \u00b7  Proxy >" + configuredObjectDetail;
			List<KnownTileMemory.SavedCaptureEvent> captures = memory.getRecentSavedCaptures(now);
			KnownTileMemory.SavedCaptureEvent latestCapture = captures.isEmpty()
				? null : captures.get(captures.size() - 1);
			final String capture = latestCapture == null ? null
				: "Saved " + (latestCapture.object ? "object" : "tile") + " \u2192 " + latestCapture.fileName;
			final String heading = "DISTANT GIELINOR  \u00b7  LOD";
			final Font headingFont = oldFont.deriveFont(Font.BOLD, 22.0f);
			final Font terrainFont = oldFont.deriveFont(Font.PLAIN, 18.0f);
			FontMetrics headingMetrics = graphics.getFontMetrics(headingFont);
			FontMetrics terrainMetrics = graphics.getFontMetrics(terrainFont);
			final int gap = 8;
			final int outerMargin = 8;
			// Width left after an 8-pixel margin on each side, kept at 1 or more so wrapping never
			// gets a zero or negative limit.
			final int availableWidth = Math.max(1, right - x - outerMargin * 2);
			final int innerPadding = 12;
			final int maxTextWidth = Math.max(1, availableWidth - innerPadding * 2);
			final List<String> displayLines = new ArrayList<>();
			final List<Color> displayColors = new ArrayList<>();
			appendWrappedGuideLine(displayLines, displayColors, terrain,
				terrainMetrics, maxTextWidth, new Color(205, 240, 255));
			appendWrappedGuideLine(displayLines, displayColors, objectDetail,
				terrainMetrics, maxTextWidth, new Color(255, 232, 179));
			appendWrappedGuidePath(displayLines, displayColors,
				memory.cacheDirectoryPath() + "/", terrainMetrics, maxTextWidth,
				new Color(225, 233, 238));
			if (capture != null)
			{
				appendWrappedGuideLine(displayLines, displayColors, capture,
					terrainMetrics, maxTextWidth,
					latestCapture.object ? new Color(255, 212, 122)
						: new Color(138, 223, 255));
			}

			int textWidth = headingMetrics.stringWidth(heading);
			for (String displayLine : displayLines)
			{
				textWidth = Math.max(textWidth, terrainMetrics.stringWidth(displayLine));
			}
			// The panel shrinks to the widest line plus padding but never exceeds the available
			// width.
			final int width = Math.min(availableWidth, textWidth + innerPadding * 2);
			final int lineHeight = terrainMetrics.getHeight() + 3;
			final int height = innerPadding + headingMetrics.getHeight() + gap
				+ displayLines.size() * lineHeight;
			// Centres the panel horizontally within x..right.
			final int panelX = x + (right - x - width) / 2;
			final int panelY = y + 5;
			graphics.setColor(new Color(5, 8, 13, 238));
			graphics.fillRoundRect(panelX, panelY, width, height, 8, 8);
			graphics.setColor(new Color(150, 184, 200, 210));
			graphics.drawRoundRect(panelX, panelY, width, height, 8, 8);

			graphics.setFont(headingFont);
			graphics.setColor(new Color(255, 231, 161));
			// Baselines come from font ascent and descent so the heading and each wrapped line sit
			// inside the height computed above.
			int lineY = panelY + innerPadding / 2 + headingMetrics.getAscent();
			graphics.drawString(heading, panelX + innerPadding, lineY);

			graphics.setFont(terrainFont);
			lineY += headingMetrics.getDescent() + gap / 2 + terrainMetrics.getAscent();
			for (int i = 0; i < displayLines.size(); i++)
			{
				graphics.setColor(displayColors.get(i));
				graphics.drawString(displayLines.get(i), panelX + innerPadding, lineY);
				lineY += lineHeight;
			}
		}
		finally
		{
			graphics.setFont(oldFont);
			graphics.setColor(oldColor);
			graphics.setPaint(oldPaint);
		}
	}

	/**
	 * Greedy word wrap on single spaces: words are added while the line fits maxWidth, and a word
	 * that cannot fit even alone is cut into the longest fitting character runs, each on its own
	 * line. Every emitted line gets the same colour, keeping lines and colours index-aligned.
	 */
	private static void appendWrappedGuideLine(
		List<String> lines, List<Color> colors, String text,
		FontMetrics metrics, int maxWidth, Color color)
	{
		StringBuilder current = new StringBuilder();
		for (String word : text.split(" "))
		{
			String candidate = current.length() == 0 ? word : current + " " + word;
			// A line is flushed only when it already has text, so the first word never produces an
			// empty line.
			if (current.length() > 0 && metrics.stringWidth(candidate) > maxWidth)
			{
				lines.add(current.toString());
				colors.add(color);
				current.setLength(0);
			}
			if (metrics.stringWidth(word) <= maxWidth)
			{
				if (current.length() > 0)
				{
					current.append(' ');
				}
				current.append(word);
				continue;
			}
			// Splits an oversized word; each piece takes at least one character, so the loop
			// always advances even when one character is wider than maxWidth.
			int consumed = 0;
			while (consumed < word.length())
			{
				int end = consumed + 1;
				while (end < word.length()
					&& metrics.stringWidth(word.substring(consumed, end + 1)) <= maxWidth)
				{
					end++;
				}
				if (current.length() > 0)
				{
					lines.add(current.toString());
					colors.add(color);
					current.setLength(0);
				}
				lines.add(word.substring(consumed, end));
				colors.add(color);
				consumed = end;
			}
		}
		if (current.length() > 0)
		{
			lines.add(current.toString());
			colors.add(color);
		}
	}

	/**
	 * Wraps a path after "Data: " at slash boundaries, keeping each slash with the segment before
	 * it; continuation lines start with six spaces so they line up under the label. A segment too
	 * long for any line is split by character as in appendWrappedGuideLine.
	 */
	private static void appendWrappedGuidePath(
		List<String> lines, List<Color> colors, String path,
		FontMetrics metrics, int maxWidth, Color color)
	{
		final String labelText = "Data: ";
		final String continuationIndent = "      ";
		StringBuilder current = new StringBuilder(labelText);
		int pathCursor = 0;
		while (pathCursor < path.length())
		{
			int slash = path.indexOf('/', pathCursor);
			// Each token runs up to and including the next '/', or to the end of the path, so
			// "cache/known/" gives "cache/" then "known/".
			int nextBoundary = slash < 0 ? path.length() : slash + 1;
			String token = path.substring(pathCursor, nextBoundary);
			// No break right after the label, so the first token always starts on the label line.
			if (current.length() > labelText.length()
				&& metrics.stringWidth(current + token) > maxWidth)
			{
				lines.add(current.toString());
				colors.add(color);
				current.setLength(0);
				current.append(continuationIndent);
			}
			int consumed = 0;
			while (consumed < token.length())
			{
				int end = consumed + 1;
				while (end < token.length()
					&& metrics.stringWidth(current + token.substring(consumed, end + 1)) <= maxWidth)
				{
					end++;
				}
				// current always holds at least the label or the indent here, so a piece that
				// still overflows moves to a new indented line.
				if (metrics.stringWidth(current + token.substring(consumed, end)) > maxWidth
					&& current.length() > 0)
				{
					lines.add(current.toString());
					colors.add(color);
					current.setLength(0);
					current.append(continuationIndent);
				}
				current.append(token, consumed, end);
				consumed = end;
			}
			pathCursor = nextBoundary;
		}
		if (current.length() > 0)
		{
			lines.add(current.toString());
			colors.add(color);
		}
	}

	/**
	 * Draws a fading ring for each recent saved capture on plane 0 that projects inside
	 * left..right and top..bottom. Over 900 ms alpha falls from 170 to 0 and the radius grows from
	 * 3 to 6; at 450 ms progress is 0.5, alpha 85 and radius 3 + round(1.5) = 5. The ring sits 28
	 * height units above the terrain sample.
	 */
	private void drawSavedCapturePulses(
		Graphics2D graphics, long now, int sceneX, int sceneY,
		int left, int top, int right, int bottom)
	{
		Stroke previousStroke = graphics.getStroke();
		try
		{
			graphics.setStroke(new BasicStroke(1.2f));
			for (KnownTileMemory.SavedCaptureEvent capture : memory.getRecentSavedCaptures(now))
			{
				if (capture.location.getPlane() != 0)
				{
					continue;
				}
				// Clamped at zero so a capture stamped slightly after now still draws in its
				// starting state.
				long elapsed = Math.max(0L, now - capture.savedAtMillis);
				double progress = Math.min(1.0, elapsed / 900.0);
				int tileHeight = memory.terrainHeightAt(capture.location);
				int lift = 28;
				Point point = projectTownPoint(
					capture.location.getX() + 0.5, capture.location.getY() + 0.5,
					tileHeight - lift, lift, sceneX, sceneY);
				if (point == null || point.getX() < left || point.getX() > right
					|| point.getY() < top || point.getY() > bottom)
				{
					continue;
				}
				int alpha = (int) Math.round(170.0 * (1.0 - progress));
				int radius = 3 + (int) Math.round(3.0 * progress);
				Color color = capture.object
					? new Color(255, 202, 89, alpha)
					: new Color(105, 214, 255, alpha);
				graphics.setColor(color);
				graphics.drawOval(point.getX() - radius, point.getY() - radius,
					radius * 2, radius * 2);
				graphics.fillOval(point.getX() - 1, point.getY() - 1, 3, 3);
			}
		}
		finally
		{
			graphics.setStroke(previousStroke);
		}
	}

	/**
	 * Blends each channel toward a weighted grey by saturation: 0 keeps the colour, 1 gives pure
	 * grey and 0.5 moves halfway. Alpha is clamped to 0..255 so Color accepts it.
	 */
	private static Color townLabelColor(Color source, float saturation, int alpha)
	{
		int gray = Math.round(source.getRed() * 0.299f
			+ source.getGreen() * 0.587f + source.getBlue() * 0.114f);
		int red = Math.round(source.getRed() * (1f - saturation) + gray * saturation);
		int green = Math.round(source.getGreen() * (1f - saturation) + gray * saturation);
		int blue = Math.round(source.getBlue() * (1f - saturation) + gray * saturation);
		return new Color(red, green, blue, Math.max(0, Math.min(255, alpha)));
	}

	/**
	 * Projects a tile position with the GPU projection captured in drawGpuMesh when one exists,
	 * using heightOffset as the height. Without it, it falls back to Perspective.localToCanvas for
	 * tiles inside the loaded scene, passing terrainHeight as the z offset, and returns null
	 * outside the scene.
	 */
	private Point projectTownPoint(
		double worldX, double worldY, int heightOffset, int terrainHeight,
		int sceneX, int sceneY)
	{
		TownProjection projection = townProjection;
		if (projection != null)
		{
			return projection.project(client, worldX, worldY, heightOffset);
		}

		int x = (int) Math.floor(worldX);
		int y = (int) Math.floor(worldY);
		if (!WorldPoint.isInScene(client, x, y))
		{
			return null;
		}
		// Converts the fractional tile offset from the scene origin to local units; 10.5 tiles
		// becomes 1344 at 128 units a tile.
		LocalPoint tile = new LocalPoint(
			(int) Math.round((worldX - sceneX) * Perspective.LOCAL_TILE_SIZE),
			(int) Math.round((worldY - sceneY) * Perspective.LOCAL_TILE_SIZE));
		return Perspective.localToCanvas(client, tile, 0, terrainHeight);
	}

	/**
	 * Outlines an approximate town footprint: ten fixed fractions of the town width and height
	 * around its centre are sampled on plane 0, raised to terrain height and projected. The
	 * outline is stroked three times, a wide dark casing, a softer white halo and a thin white
	 * core.
	 */
	private void drawTownOutline(Graphics2D graphics, TownLabel town, int sceneX, int sceneY)
	{
		final double[] xFactors = {-0.42, -0.30, 0.30, 0.42, 0.50, 0.50, 0.30, -0.30, -0.50, -0.50};
		final double[] yFactors = {-0.50, -0.50, -0.50, -0.40, -0.25, 0.30, 0.50, 0.50, 0.32, -0.25};
		Point[] outline = new Point[xFactors.length];
		for (int i = 0; i < xFactors.length; i++)
		{
			int footX = town.worldX + (int) Math.round(xFactors[i] * town.widthTiles);
			int footY = town.worldY + (int) Math.round(yFactors[i] * town.heightTiles);
			int height = memory.terrainHeightAt(new WorldPoint(footX, footY, 0));
			outline[i] = projectTownPoint(footX + 0.5, footY + 0.5, height, 0, sceneX, sceneY);
		}
		Color oldColor = graphics.getColor();
		Stroke oldStroke = graphics.getStroke();
		try
		{
			graphics.setStroke(new BasicStroke(7.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(new Color(0, 0, 0, 210));
			drawOutlineSegments(graphics, outline);

			graphics.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(new Color(255, 255, 255, 110));
			drawOutlineSegments(graphics, outline);

			graphics.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(Color.WHITE);
			drawOutlineSegments(graphics, outline);
		}
		finally
		{
			graphics.setColor(oldColor);
			graphics.setStroke(oldStroke);
		}
	}

	/**
	 * Draws the closed loop; the modulo joins the last point back to the first, and a segment with
	 * an unprojected end is skipped.
	 */
	private static void drawOutlineSegments(Graphics2D graphics, Point[] outline)
	{
		for (int i = 0; i < outline.length; i++)
		{
			Point current = outline[i];
			Point next = outline[(i + 1) % outline.length];
			if (current != null && next != null)
			{
				graphics.drawLine(current.getX(), current.getY(), next.getX(), next.getY());
			}
		}
	}

	/**
	 * Draws the outer edge of the zones captured in the last finished frame as translucent walls
	 * with dark and light outlines, only when that frame belongs to the player's current world
	 * view. minimum and maximum are the local-unit bounds of the extended scene, used to keep
	 * ground-height samples in range; with zoneOffset 4, minimum is -4 × 8 × 128 = -4096.
	 */
	private void drawBoundaryDiagnostic(Graphics2D graphics)
	{
		Player player = client.getLocalPlayer();
		WorldView playerWorldView = player == null ? null : player.getWorldView();
		Scene scene = playerWorldView == null ? null : playerWorldView.getScene();
		if (scene == null || scene.getWorldViewId() != playerWorldView.getId())
		{
			return;
		}
		BoundaryZoneFrame zones = boundaryZoneFrame;
		if (zones == null || zones.worldViewId != scene.getWorldViewId() || zones.zones.isEmpty())
		{
			return;
		}

		List<BoundaryEdge> edges = zones.edges();
		final int minimum = -zones.zoneOffset * 8 * Perspective.LOCAL_TILE_SIZE;
		final int maximum = (Perspective.SCENE_SIZE + zones.zoneOffset * 8) * Perspective.LOCAL_TILE_SIZE;
		int plane = playerWorldView.getPlane();
		BoundaryProjection projection = new BoundaryProjection(client);
		Color oldColor = graphics.getColor();
		Stroke oldStroke = graphics.getStroke();
		Shape oldClip = graphics.getClip();
		try
		{
			// Clipped to the 3D viewport so walls never spill over the area around it.
			graphics.clipRect(client.getViewportXOffset(), client.getViewportYOffset(),
				client.getViewportWidth(), client.getViewportHeight());
			// Transparent vertical faces make the rendered edge visible
			// without replacing the real map terrain.
			graphics.setColor(new Color(255, 255, 255, 42));
			for (BoundaryEdge edge : edges)
			{
				drawBoundaryWall(graphics, projection, playerWorldView, plane,
					edge.x1, edge.y1, edge.x2, edge.y2, minimum, maximum);
			}

			// Black casing first, then a white line, so the outline stays
			// legible over both light and dark terrain.
			graphics.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(new Color(0, 0, 0, 150));
			for (BoundaryEdge edge : edges)
			{
				drawBoundaryWallOutline(graphics, projection, playerWorldView, plane,
					edge.x1, edge.y1, edge.x2, edge.y2, minimum, maximum);
			}
			graphics.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(new Color(255, 255, 255, 230));
			for (BoundaryEdge edge : edges)
			{
				drawBoundaryWallOutline(graphics, projection, playerWorldView, plane,
					edge.x1, edge.y1, edge.x2, edge.y2, minimum, maximum);
			}
		}
		finally
		{
			graphics.setColor(oldColor);
			graphics.setStroke(oldStroke);
			graphics.setClip(oldClip);
		}
	}

	/**
	 * Fills one boundary edge as a wall split into pieces of at most 512 units, so a 1024-unit
	 * zone side gives two pieces. Each piece samples ground at both ends, reaches from
	 * GPU_BOUNDARY_GROUND_SINK below the ground to GPU_BOUNDARY_WALL_HEIGHT above it, is clipped
	 * against the near plane in camera space and is filled only if at least three corners remain.
	 */
	private void drawBoundaryWall(Graphics2D graphics, BoundaryProjection projection,
		WorldView worldView, int plane, int x1, int y1, int x2, int y2, int minimum, int maximum)
	{
		int length = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		// Ceiling division: a length of 513 gives 2 pieces, 512 gives 1, and a zero-length edge
		// still gives 1.
		int segments = Math.max(1, (length + GPU_BOUNDARY_WALL_SEGMENT - 1)
			/ GPU_BOUNDARY_WALL_SEGMENT);
		for (int segment = 0; segment < segments; segment++)
		{
			double startAmount = segment / (double) segments;
			double endAmount = (segment + 1) / (double) segments;
			int startX = (int) Math.round(x1 + (x2 - x1) * startAmount);
			int startY = (int) Math.round(y1 + (y2 - y1) * startAmount);
			int endX = (int) Math.round(x1 + (x2 - x1) * endAmount);
			int endY = (int) Math.round(y1 + (y2 - y1) * endAmount);
			int startFloor = boundaryGroundHeight(worldView, plane, startX, startY, minimum, maximum);
			int endFloor = boundaryGroundHeight(worldView, plane, endX, endY, minimum, maximum);
			List<CameraPoint> wall = clipBoundaryPolygon(new CameraPoint[] {
				projection.transform(startX, startY, startFloor + GPU_BOUNDARY_GROUND_SINK),
				projection.transform(endX, endY, endFloor + GPU_BOUNDARY_GROUND_SINK),
				projection.transform(endX, endY, endFloor - GPU_BOUNDARY_WALL_HEIGHT),
				projection.transform(startX, startY, startFloor - GPU_BOUNDARY_WALL_HEIGHT)
			});
			if (wall.size() >= 3)
			{
				Polygon polygon = new Polygon();
				for (CameraPoint point : wall)
				{
					Point projected = projection.project(point);
					polygon.addPoint(projected.getX(), projected.getY());
				}
				graphics.fillPolygon(polygon);
			}
		}
	}

	/**
	 * Traces the bottom and top edges of each wall piece with the same split and height sampling
	 * as drawBoundaryWall, so the outlines line up with the filled faces.
	 */
	private void drawBoundaryWallOutline(Graphics2D graphics, BoundaryProjection projection,
		WorldView worldView, int plane, int x1, int y1, int x2, int y2, int minimum, int maximum)
	{
		int length = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		int segments = Math.max(1, (length + GPU_BOUNDARY_WALL_SEGMENT - 1)
			/ GPU_BOUNDARY_WALL_SEGMENT);
		for (int segment = 0; segment < segments; segment++)
		{
			double startAmount = segment / (double) segments;
			double endAmount = (segment + 1) / (double) segments;
			int startX = (int) Math.round(x1 + (x2 - x1) * startAmount);
			int startY = (int) Math.round(y1 + (y2 - y1) * startAmount);
			int endX = (int) Math.round(x1 + (x2 - x1) * endAmount);
			int endY = (int) Math.round(y1 + (y2 - y1) * endAmount);
			int startFloor = boundaryGroundHeight(worldView, plane, startX, startY, minimum, maximum);
			int endFloor = boundaryGroundHeight(worldView, plane, endX, endY, minimum, maximum);
			// Outline the bottom and top edges of the wall.
			drawBoundaryLine(graphics, projection, startX, startY, startFloor + GPU_BOUNDARY_GROUND_SINK,
				endX, endY, endFloor + GPU_BOUNDARY_GROUND_SINK);
			drawBoundaryLine(graphics, projection, startX, startY, startFloor - GPU_BOUNDARY_WALL_HEIGHT,
				endX, endY, endFloor - GPU_BOUNDARY_WALL_HEIGHT);
		}
	}

	/**
	 * Draws vertical posts at the four corners of the minimum..maximum square, each from the
	 * ground sink up to the wall height.
	 */
	private void drawBoundaryCorners(Graphics2D graphics, BoundaryProjection projection,
		WorldView worldView, int plane, int minimum, int maximum)
	{
		int[] xs = {minimum, maximum, maximum, minimum};
		int[] ys = {minimum, minimum, maximum, maximum};
		for (int i = 0; i < xs.length; i++)
		{
			int floor = boundaryGroundHeight(worldView, plane, xs[i], ys[i], minimum, maximum);
			drawBoundaryLine(graphics, projection, xs[i], ys[i], floor + GPU_BOUNDARY_GROUND_SINK,
				xs[i], ys[i], floor - GPU_BOUNDARY_WALL_HEIGHT);
		}
	}

	/**
	 * Reads the tile height at a point pulled one unit inside the bounds, so an edge lying exactly
	 * on the scene border still samples a tile inside it.
	 */
	private static int boundaryGroundHeight(WorldView worldView, int plane,
		int x, int y, int minimum, int maximum)
	{
		int sampleX = Math.max(minimum + 1, Math.min(maximum - 1, x));
		int sampleY = Math.max(minimum + 1, Math.min(maximum - 1, y));
		return worldView.getTileHeight(sampleX, sampleY, plane);
	}

	/**
	 * Clips a polygon to depth >= GPU_BOUNDARY_NEAR_PLANE by walking each edge from the previous
	 * point: a crossing adds the interpolated near-plane point and an inside end point is kept. A
	 * quad may come back with 0 to 5 points; one with a single corner behind the plane yields
	 * five.
	 */
	private static List<CameraPoint> clipBoundaryPolygon(CameraPoint[] input)
	{
		List<CameraPoint> output = new ArrayList<>(input.length + 2);
		CameraPoint start = input[input.length - 1];
		boolean startInside = start.depth >= GPU_BOUNDARY_NEAR_PLANE;
		for (CameraPoint end : input)
		{
			boolean endInside = end.depth >= GPU_BOUNDARY_NEAR_PLANE;
			if (endInside != startInside)
			{
				output.add(CameraPoint.atNearPlane(start, end));
			}
			if (endInside)
			{
				output.add(end);
			}
			start = end;
			startInside = endInside;
		}
		return output;
	}

	/**
	 * Draws a 3D segment after clipping it to the near plane; a segment fully behind the plane
	 * draws nothing.
	 */
	private static void drawBoundaryLine(Graphics2D graphics, BoundaryProjection projection,
		double x1, double y1, double height1, double x2, double y2, double height2)
	{
		CameraPoint start = projection.transform(x1, y1, height1);
		CameraPoint end = projection.transform(x2, y2, height2);
		boolean startVisible = start.depth >= GPU_BOUNDARY_NEAR_PLANE;
		boolean endVisible = end.depth >= GPU_BOUNDARY_NEAR_PLANE;
		if (!startVisible && !endVisible)
		{
			return;
		}
		// Clip against the near plane in camera space before projecting, so a
		// segment with one endpoint behind the camera keeps its visible part.
		if (!startVisible)
		{
			start = CameraPoint.atNearPlane(start, end);
		}
		else if (!endVisible)
		{
			end = CameraPoint.atNearPlane(start, end);
		}
		Point a = projection.project(start);
		Point b = projection.project(end);
		graphics.drawLine(a.getX(), a.getY(), b.getX(), b.getY());
	}

	/**
	 * Draws a box from four low and four high corners: both rings plus the four verticals. (i + 1)
	 * & 3 wraps corner 3 back to 0, and null corners are skipped by drawBoundarySegment.
	 */
	private static void drawBoundaryBox(Graphics2D graphics, Point[] low, Point[] high)
	{
		for (int i = 0; i < 4; i++)
		{
			int next = (i + 1) & 3;
			drawBoundarySegment(graphics, low[i], low[next]);
			drawBoundarySegment(graphics, high[i], high[next]);
			drawBoundarySegment(graphics, low[i], high[i]);
		}
	}

	/**
	 * Skips the line when either end failed to project.
	 */
	private static void drawBoundarySegment(Graphics2D graphics, Point a, Point b)
	{
		if (a != null && b != null)
		{
			graphics.drawLine(a.getX(), a.getY(), b.getX(), b.getY());
		}
	}

	/**
	 * Per-frame entry for the remembered mesh. It takes fresh snapshots from memory, requests
	 * rebuilds of changed regions once memory is ready, uploads at most one finished region and
	 * draws every uploaded region. LOD distances are measured from the player when the scene is
	 * the player's own, otherwise from a point 52 tiles in from the scene origin on each axis.
	 */
	@SuppressWarnings("unused")
	private void drawUnderScene(Scene scene)
	{
		if (!memory.isActive() || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}

		Player player = client.getLocalPlayer();
		WorldPoint playerLocation = player == null ? null : player.getWorldLocation();
		WorldView worldView = client.getWorldView(scene.getWorldViewId());
		if (playerLocation == null || worldView == null)
		{
			return;
		}

		WorldView playerWorldView = player.getWorldView();
		boolean playerInScene = playerWorldView != null
			&& playerWorldView.getId() == scene.getWorldViewId();
		Map<Integer, KnownTileMemory.ChunkData> renderedChunks = memory.snapshotChunks();
		Map<Integer, KnownTileMemory.ObjectChunkData> renderedObjects =
			memory.snapshotObjectChunks();
		int plane = worldView.getPlane();
		if (gpuCapabilities != GL.getCapabilities())
		{
			// Recreate GL objects when the active GL context has changed.
			ensureGpuResources();
		}
		if (gpuRenderFailed)
		{
			return;
		}

		// Snapshots are compared by reference: a new map object from memory marks the mesh as
		// changed even if no region differs, and requestMeshRegions then finds the regions that
		// actually did.
		boolean renderedMeshChanged = renderedChunks != requestedChunks
			|| renderedObjects != requestedObjectChunks
			|| plane != gpuMeshPlane;
		boolean loadComplete = memory.isCacheLoadComplete();
		boolean initialSnapshotReady = memory.isInitialCacheSnapshotPublished();
		// Rebuild once the cache has loaded, or from the initial snapshot on
		// first use or after a plane change.
		if (renderedMeshChanged
			&& (loadComplete || initialSnapshotReady
				&& (!gpuMeshInitialized || plane != gpuMeshPlane)))
		{
			requestMeshRegions(renderedChunks, renderedObjects, plane, playerLocation);
			gpuMeshInitialized = true;
		}

		// Upload runs even without a new request, draining builds queued by earlier frames.
		uploadReadyMeshRegions();

		if (gpuMeshRegions.isEmpty())
		{
			return;
		}

		ensureGpuResources();
		if (gpuProgram == 0)
		{
			return;
		}
		if (gpuRenderFailed)
		{
			return;
		}
		// The scene origin comes packed with x in the high 32 bits and y in the low 32.
		long sceneOriginBits = nativeSceneOrigin(scene, player, plane);
		int nativeSceneX = (int) (sceneOriginBits >> 32);
		int nativeSceneY = (int) sceneOriginBits;
		int nativeSceneTiles = nativeSceneSize(scene, plane);
		// Outside the player's own scene, LOD distances are measured from the
		// scene centre.
		WorldPoint renderPoint = playerInScene
			? playerLocation
			: new WorldPoint(nativeSceneX + 52, nativeSceneY + 52, plane);
		drawGpuMesh(scene, renderPoint, nativeSceneX, nativeSceneY, nativeSceneTiles);
	}

	/**
	 * Works out which 128-tile regions need rebuilding and queues them for the builder thread. A
	 * plane change drops every uploaded, finished and pending region and queues all regions of the
	 * new plane; otherwise only regions whose chunk entries were added, removed or replaced since
	 * the last request are queued. Regions are ordered nearest first to the reference location,
	 * and a builder task is started if none is running.
	 */
	private void requestMeshRegions(
		Map<Integer, KnownTileMemory.ChunkData> chunks,
		Map<Integer, KnownTileMemory.ObjectChunkData> objects,
		int plane, WorldPoint referenceLocation)
	{
		boolean fullPlaneChange = plane != gpuMeshPlane;
		Set<Long> changedRegions = new HashSet<>();
		if (fullPlaneChange)
		{
			clearGpuMeshRegions();
			// Finished builds for the old plane would be rejected at upload anyway; clearing them
			// also frees the queue so a blocked builder can go on.
			readyMeshRegions.clear();
			latestRegionRevisions.clear();
			synchronized (meshBuildLock)
			{
				pendingMeshRegions.clear();
			}
			addAllRegionKeys(chunks, plane, changedRegions);
			addAllRegionKeys(objects, plane, changedRegions);
		}
		else
		{
			addChangedRegionKeys(requestedChunks, chunks, plane, changedRegions);
			addChangedRegionKeys(requestedObjectChunks, objects, plane, changedRegions);
		}

		// Stored before the early return, so an unchanged snapshot is not diffed again on the next
		// frame.
		requestedChunks = chunks;
		requestedObjectChunks = objects;
		gpuMeshPlane = plane;
		if (changedRegions.isEmpty())
		{
			return;
		}

		List<Long> orderedRegions = new ArrayList<>(changedRegions);
		orderedRegions.sort(Comparator.comparingLong(
			regionKey -> regionDistanceSquared(regionKey, referenceLocation)));
		synchronized (meshBuildLock)
		{
			for (Long regionKey : orderedRegions)
			{
				// Revisions grow across all regions, so a region re-requested later always gets a
				// larger number than any build already in flight for it.
				long revision = ++nextMeshRevision;
				latestRegionRevisions.put(regionKey, revision);
				// Coalesce repeated edits to the same region.
				pendingMeshRegions.put(regionKey,
					new MeshRegionRequest(regionKey, plane, revision, chunks, objects));
			}
			if (!meshBuilderRunning)
			{
				meshBuilderRunning = true;
				// Only one task is submitted at a time; it drains the whole queue before clearing
				// the flag.
				meshBuilder.execute(this::buildPendingMeshRegions);
			}
		}
	}

	/**
	 * Squared tile distance from the region centre, 64 tiles in from its corner, to the player;
	 * long arithmetic avoids overflow. Region (3200, 3328) and a player at (3264, 3400) give 0² +
	 * 8² = 64.
	 */
	private static long regionDistanceSquared(long regionKey, WorldPoint player)
	{
		int regionX = (int) (regionKey >>> 32);
		int regionY = (int) regionKey;
		long dx = regionX + COARSE_TILE_SIZE / 2L - player.getX();
		long dy = regionY + COARSE_TILE_SIZE / 2L - player.getY();
		return dx * dx + dy * dy;
	}

	/**
	 * Adds the region of every chunk on the given plane; the plane sits from bit 20 up in the
	 * chunk key.
	 */
	private static void addAllRegionKeys(Map<Integer, ?> source, int plane, Set<Long> target)
	{
		for (int chunkKey : source.keySet())
		{
			if ((chunkKey >>> 20) == plane)
			{
				target.add(regionKey(chunkKey));
			}
		}
	}

	/**
	 * Adds regions of chunks on the plane that were removed, added or replaced between the two
	 * snapshots. The test is reference identity: a key counts as changed when the two maps hold
	 * different ChunkData objects for it or only one of them holds an entry.
	 */
	private static void addChangedRegionKeys(
		Map<Integer, ?> previous, Map<Integer, ?> current, int plane, Set<Long> target)
	{
		if (previous != null)
		{
			for (Map.Entry<Integer, ?> entry : previous.entrySet())
			{
				int chunkKey = entry.getKey();
				if ((chunkKey >>> 20) == plane && current.get(chunkKey) != entry.getValue())
				{
					target.add(regionKey(chunkKey));
				}
			}
		}
		for (Map.Entry<Integer, ?> entry : current.entrySet())
		{
			int chunkKey = entry.getKey();
			if ((chunkKey >>> 20) == plane && (previous == null || previous.get(chunkKey) != entry.getValue()))
			{
				target.add(regionKey(chunkKey));
			}
		}
	}

	/**
	 * Decodes chunk x from bits 10..19 and y from bits 0..9, converts 64-tile chunks to tiles and
	 * rounds down to a 128-tile region corner. Chunk (50, 53) gives tiles (3200, 3392) and region
	 * (3200, 3328); the key packs x high and y low like boundaryZoneKey.
	 */
	private static long regionKey(int chunkKey)
	{
		int chunkX = (chunkKey >>> 10) & 0x3ff;
		int chunkY = chunkKey & 0x3ff;
		int worldX = chunkX * 64;
		int worldY = chunkY * 64;
		int regionX = Math.floorDiv(worldX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
		int regionY = Math.floorDiv(worldY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
		// Four 64-tile chunks form one 128-tile mesh region.
		return ((long) regionX << 32) | (regionY & 0xffffffffL);
	}

	/**
	 * Builder-thread loop: takes the oldest pending request under the lock, builds it outside the
	 * lock and hands it to readyMeshRegions. When nothing is pending it clears meshBuilderRunning
	 * inside the same lock requestMeshRegions checks, so a new request either sees the flag
	 * cleared and starts a task or is picked up by this loop. A build that throws is logged and
	 * skipped; interruption ends the loop.
	 */
	private void buildPendingMeshRegions()
	{
		while (!Thread.currentThread().isInterrupted())
		{
			MeshRegionRequest request;
			synchronized (meshBuildLock)
			{
				Iterator<Map.Entry<Long, MeshRegionRequest>> pending =
					pendingMeshRegions.entrySet().iterator();
				if (!pending.hasNext())
				{
					meshBuilderRunning = false;
					return;
				}
				Map.Entry<Long, MeshRegionRequest> next = pending.next();
				request = next.getValue();
				// Removing under the lock means a later request for this region is queued again
				// instead of merging into this in-flight build.
				pending.remove();
			}
			try
			{
				// put blocks while two finished regions already wait for upload.
				readyMeshRegions.put(buildMeshRegion(request));
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag before leaving so the executor can see it.
				Thread.currentThread().interrupt();
				return;
			}
			catch (RuntimeException e)
			{
				log.warn("Could not build Distant Gielinor mesh region {}", request.regionKey, e);
			}
		}
	}

	/**
	 * Builds one region's vertex data from the snapshot held by the request. A first pass over the
	 * region's 2x2 chunks counts vertices and feeds the coarse accumulator; a second writes them
	 * into an exactly sized native-order buffer. Per chunk it writes one quad per known tile and
	 * one chunk quad, then the chunk's objects; the region's single coarse quad comes last.
	 */
	private MeshRegionData buildMeshRegion(MeshRegionRequest request)
	{
		int regionX = (int) (request.regionKey >>> 32);
		int regionY = (int) request.regionKey;
		ChunkData[] regionChunks = new ChunkData[4];
		ObjectChunkData[] regionObjectChunks = new ObjectChunkData[4];
		long knownTiles = 0;
		long knownChunks = 0;
		long objectVertices = 0;
		CoarseAccumulator coarseAccumulator = new CoarseAccumulator(regionX, regionY);
		boolean hasRegionData = false;
		int slot = 0;
		// Slots run 0..3 at tile offsets (0,0), (64,0), (0,64), (64,64); the second pass walks the
		// same order so it can reuse regionChunks and regionObjectChunks.
		for (int offsetY = 0; offsetY < COARSE_TILE_SIZE; offsetY += 64)
		{
			for (int offsetX = 0; offsetX < COARSE_TILE_SIZE; offsetX += 64)
			{
				int baseTileX = regionX + offsetX;
				int baseTileY = regionY + offsetY;
				int chunkKey = KnownTileMemory.chunkKey(baseTileX / 64, baseTileY / 64, request.plane);
				ChunkData chunkData = request.chunks.get(chunkKey);
				ObjectChunkData objectChunkData = request.objectChunks.get(chunkKey);
				regionChunks[slot] = chunkData;
				regionObjectChunks[slot] = objectChunkData;
				if (chunkData != null && chunkData.knownTileCount() > 0)
				{
					knownTiles += chunkData.knownTileCount();
					knownChunks++;
					coarseAccumulator.add(chunkData, baseTileX, baseTileY);
					hasRegionData = true;
				}
				if (objectChunkData != null)
				{
					for (RememberedObject object : objectChunkData.objects())
					{
						objectVertices += object.vertexCount();
					}
				}
				slot++;
			}
		}
		// The coarse quad exists only when at least one chunk has known tiles.
		CoarseChunk coarseChunk = hasRegionData ? coarseAccumulator.toChunk() : null;
		// Six vertices per tile, chunk and coarse quad, plus each object's own vertices.
		long vertexCount = 6L * (knownTiles + knownChunks + (coarseChunk == null ? 0 : 1)) + objectVertices;

		// One chunk with 100 known tiles plus its chunk quad and the coarse quad gives 6 × 102 =
		// 612 vertices and 612 × 18 = 11016 bytes. Each object's vertexCount() must equal what
		// appendRememberedObject writes for it, since the buffer has no spare room.
		long requiredBytes = vertexCount * VERTEX_BYTES;
		if (requiredBytes > Integer.MAX_VALUE)
		{
			throw new IllegalStateException("Distant Gielinor mesh region exceeds the OpenGL buffer limit");
		}
		// A region with no data still yields a result, without a buffer, so applyMeshRegion can
		// delete the region's old GL buffers.
		if (requiredBytes == 0)
		{
			return new MeshRegionData(request.regionKey, request.plane, request.revision, null, 0);
		}

		ByteBuffer buffer = BufferUtils.createByteBuffer((int) requiredBytes)
			.order(ByteOrder.nativeOrder());
		int regionCenterX = regionX + COARSE_TILE_SIZE / 2;
		int regionCenterY = regionY + COARSE_TILE_SIZE / 2;
		slot = 0;
		for (int offsetY = 0; offsetY < COARSE_TILE_SIZE; offsetY += 64)
		{
			for (int offsetX = 0; offsetX < COARSE_TILE_SIZE; offsetX += 64)
			{
				int baseTileX = regionX + offsetX;
				int baseTileY = regionY + offsetY;
				ChunkData chunkData = regionChunks[slot];
				if (chunkData != null && chunkData.knownTileCount() > 0)
				{
					int chunkCenterX = baseTileX + 32;
					int chunkCenterY = baseTileY + 32;
					for (int tileIndex = chunkData.nextKnownIndex(0); tileIndex >= 0;
						tileIndex = chunkData.nextKnownIndex(tileIndex + 1))
					{
						// Tile index is row-major in a 64x64 chunk: the low six bits give x and
						// the rest give y, so index 130 is tile (2, 2).
						int worldX = baseTileX + (tileIndex & 63);
						int worldY = baseTileY + (tileIndex >> 6);
						appendQuad(buffer, worldX, worldY, 1,
							chunkData.colorAt(tileIndex), chunkData.cornerHeights(tileIndex),
							chunkCenterX, chunkCenterY, regionCenterX, regionCenterY, LOD_TILE);
					}
					appendQuad(buffer, baseTileX, baseTileY, 64,
						chunkData.averageColor(), chunkData.boundaryHeights(),
						chunkCenterX, chunkCenterY, regionCenterX, regionCenterY, LOD_CHUNK);
				}
				ObjectChunkData objectChunkData = regionObjectChunks[slot];
				if (objectChunkData != null)
				{
					for (RememberedObject object : objectChunkData.objects())
					{
						appendRememberedObject(buffer, object, request.objectChunks, request.plane);
					}
				}
				slot++;
			}
		}
		if (coarseChunk != null)
		{
			appendQuad(buffer, coarseChunk.worldX, coarseChunk.worldY, COARSE_TILE_SIZE,
				coarseChunk.color, coarseChunk.cornerHeights, regionCenterX, regionCenterY,
				regionCenterX, regionCenterY, LOD_COARSE);
		}

		// flip sets the limit to the bytes written so glBufferData uploads exactly those.
		buffer.flip();
		return new MeshRegionData(request.regionKey, request.plane, request.revision, buffer, (int) vertexCount);
	}

	/**
	 * Drops any finished region built for another plane or superseded by a newer revision and
	 * uploads the first current one, so each frame's GL upload work stays at one region.
	 */
	private void uploadReadyMeshRegions()
	{
		// Check at most four ready regions per frame and upload at most one.
		for (int uploaded = 0; uploaded < 4; uploaded++)
		{
			MeshRegionData data = readyMeshRegions.poll();
			if (data == null)
			{
				return;
			}
			// Long.valueOf(...).equals also rejects regions with no recorded revision, such as
			// those left over from before a plane change cleared the map.
			if (data.plane != gpuMeshPlane || !Long.valueOf(data.revision).equals(latestRegionRevisions.get(data.regionKey)))
			{
				continue;
			}
			applyMeshRegion(data);
			return;
		}
	}

	/**
	 * Replaces a region's GL buffer with new vertex data, creating its VAO and buffer on first
	 * use, or deletes both when the build was empty. The previously bound VAO and array buffer are
	 * put back so the host renderer's bindings are unchanged.
	 */
	private void applyMeshRegion(MeshRegionData data)
	{
		GpuMeshRegion region = gpuMeshRegions.get(data.regionKey);
		if (data.vertexCount == 0)
		{
			if (region != null)
			{
				gpuMeshRegions.remove(data.regionKey);
				GL30C.glDeleteBuffers(region.vertexBuffer);
				GL30C.glDeleteVertexArrays(region.vertexArray);
			}
			return;
		}

		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		if (region == null)
		{
			region = createGpuMeshRegion(data.regionKey);
			gpuMeshRegions.put(data.regionKey, region);
		}
		GL30C.glBindVertexArray(region.vertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, region.vertexBuffer);
		GL30C.glBufferData(GL30C.GL_ARRAY_BUFFER, data.vertices, GL30C.GL_STATIC_DRAW);
		GL30C.glBindVertexArray(previousVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
		region.vertexCount = data.vertexCount;
	}

	/**
	 * Creates a VAO and buffer with the 18-byte vertex layout: three position shorts converted to
	 * floats at offset 0, an unsigned colour short at 6, four integer LOD centre shorts at 8 and
	 * an unsigned LOD type at 16, matching the shader's attribute locations 0 to 3.
	 */
	private GpuMeshRegion createGpuMeshRegion(long regionKey)
	{
		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);

		int vertexArray = GL30C.glGenVertexArrays();
		int vertexBuffer = GL30C.glGenBuffers();
		GL30C.glBindVertexArray(vertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, vertexBuffer);
		GL30C.glEnableVertexAttribArray(0);
		GL30C.glVertexAttribPointer(0, 3, GL30C.GL_SHORT, false, VERTEX_BYTES, 0L);
		GL30C.glVertexAttribIPointer(1, 1, GL30C.GL_UNSIGNED_SHORT, VERTEX_BYTES, 6L);
		GL30C.glEnableVertexAttribArray(1);
		GL30C.glVertexAttribIPointer(2, 4, GL30C.GL_SHORT, VERTEX_BYTES, 8L);
		GL30C.glEnableVertexAttribArray(2);
		GL30C.glVertexAttribIPointer(3, 1, GL30C.GL_UNSIGNED_SHORT, VERTEX_BYTES, 16L);
		GL30C.glEnableVertexAttribArray(3);
		GL30C.glBindVertexArray(previousVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
		return new GpuMeshRegion(regionKey, vertexArray, vertexBuffer);
	}

	/**
	 * Deletes the GL buffer and VAO of every uploaded region and forgets them.
	 */
	private void clearGpuMeshRegions()
	{
		for (GpuMeshRegion region : gpuMeshRegions.values())
		{
			GL30C.glDeleteBuffers(region.vertexBuffer);
			GL30C.glDeleteVertexArrays(region.vertexArray);
		}
		gpuMeshRegions.clear();
	}

	/**
	 * Writes an object's proxy geometry and, when it has a detailed model, its detail triangles.
	 * Kind 0 objects are walls: each of the four low orientation bits adds a one-tile vertical
	 * edge quad and each of the four high bits a diagonal quad. Other kinds become a box over
	 * their footprint with four sides and a lit top. Proxy quads use LOD_OBJECT when a detail mesh
	 * exists, so the shader swaps the two by distance, and LOD_OBJECT_FALLBACK otherwise, which
	 * shows at every distance.
	 */
	private static void appendRememberedObject(
		ByteBuffer buffer, RememberedObject object,
		Map<Integer, ObjectChunkData> objectChunks, int plane)
	{
		int color = Short.toUnsignedInt(object.color);
		// Smaller heights are higher, so the top is the base minus the object's height.
		int topHeight = object.baseHeight - object.height;
		// The anchor is the footprint's middle tile by integer half size, and regionX/regionY are
		// the centre of its 128-tile region; both go into every vertex as LOD centres. A 3x2
		// object at (3200, 3400) anchors at (3201, 3401) with region centre (3264, 3392).
		int anchorX = object.worldX + object.sizeX / 2;
		int anchorY = object.worldY + object.sizeY / 2;
		int regionX = Math.floorDiv(anchorX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE + COARSE_TILE_SIZE / 2;
		int regionY = Math.floorDiv(anchorY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE + COARSE_TILE_SIZE / 2;
		int fallbackLod = object.detailedVertices == null ? LOD_OBJECT_FALLBACK : LOD_OBJECT;
		if (object.kind == 0)
		{
			// Both orientation fields are merged, so a bit set in either adds that side.
			int orientations = (object.orientationA | object.orientationB) & 0xff;
			// Bits 1, 2, 4 and 8 pick the edge at x, at y + 1, at x + 1 and at y, each with its
			// own shade so adjacent faces differ.
			if ((orientations & 1) != 0)
			{
				appendVerticalQuad(buffer, object.worldX, object.worldY, object.worldX, object.worldY + 1,
					object.baseHeight, topHeight, shadeColor(color, 0.84f), anchorX, anchorY, regionX, regionY, fallbackLod);
			}
			if ((orientations & 2) != 0)
			{
				appendVerticalQuad(buffer, object.worldX, object.worldY + 1, object.worldX + 1, object.worldY + 1,
					object.baseHeight, topHeight, shadeColor(color, 1.04f), anchorX, anchorY, regionX, regionY, fallbackLod);
			}
			if ((orientations & 4) != 0)
			{
				appendVerticalQuad(buffer, object.worldX + 1, object.worldY, object.worldX + 1, object.worldY + 1,
					object.baseHeight, topHeight, shadeColor(color, 0.94f), anchorX, anchorY, regionX, regionY, fallbackLod);
			}
			if ((orientations & 8) != 0)
			{
				appendVerticalQuad(buffer, object.worldX, object.worldY, object.worldX + 1, object.worldY,
					object.baseHeight, topHeight, shadeColor(color, 0.78f), anchorX, anchorY, regionX, regionY, fallbackLod);
			}
			// Diagonal walls are drawn across the tile and extended where a
			// matching neighbour continues the run.
			if ((orientations & 0x10) != 0)
			{
				// The neighbour offsets follow the direction of this diagonal, so a run of
				// matching diagonal walls meets without gaps.
				boolean extendStart = hasDiagonalWallNeighbor(objectChunks, plane, object,
					0x10, -1, -1);
				boolean extendEnd = hasDiagonalWallNeighbor(objectChunks, plane, object,
					0x10, 1, 1);
				// Diagonal quads take offsets 0..128 local units from the anchor and always use
				// LOD_WALL_DIAGONAL, so they are drawn at every distance whether or not the object
				// has a detail mesh.
				appendDiagonalWallQuad(buffer, 0, 64, 64, 128,
					object.baseHeight, topHeight, shadeColor(color, 0.84f), anchorX, anchorY,
					regionX, regionY, extendStart, extendEnd);
			}
			if ((orientations & 0x20) != 0)
			{
				boolean extendStart = hasDiagonalWallNeighbor(objectChunks, plane, object,
					0x20, -1, 1);
				boolean extendEnd = hasDiagonalWallNeighbor(objectChunks, plane, object,
					0x20, 1, -1);
				appendDiagonalWallQuad(buffer, 64, 128,
					128, 64, object.baseHeight, topHeight,
					shadeColor(color, 1.04f), anchorX, anchorY, regionX, regionY,
					extendStart, extendEnd);
			}
			if ((orientations & 0x40) != 0)
			{
				boolean extendStart = hasDiagonalWallNeighbor(objectChunks, plane, object,
					0x40, 1, 1);
				boolean extendEnd = hasDiagonalWallNeighbor(objectChunks, plane, object,
					0x40, -1, -1);
				appendDiagonalWallQuad(buffer, 128, 64,
					64, 0, object.baseHeight, topHeight,
					shadeColor(color, 0.94f), anchorX, anchorY, regionX, regionY,
					extendStart, extendEnd);
			}
			if ((orientations & 0x80) != 0)
			{
				boolean extendStart = hasDiagonalWallNeighbor(objectChunks, plane, object,
					0x80, 1, -1);
				boolean extendEnd = hasDiagonalWallNeighbor(objectChunks, plane, object,
					0x80, -1, 1);
				appendDiagonalWallQuad(buffer, 64, 0, 0, 64,
					object.baseHeight, topHeight, shadeColor(color, 0.78f), anchorX, anchorY,
					regionX, regionY, extendStart, extendEnd);
			}
		}
		else
		{
			int minimumX = object.worldX;
			int minimumY = object.worldY;
			int maximumX = object.worldX + object.sizeX;
			int maximumY = object.worldY + object.sizeY;
			appendVerticalQuad(buffer, minimumX, minimumY, minimumX, maximumY,
				object.baseHeight, topHeight, shadeColor(color, 0.84f), anchorX, anchorY, regionX, regionY, fallbackLod);
			appendVerticalQuad(buffer, maximumX, minimumY, maximumX, maximumY,
				object.baseHeight, topHeight, shadeColor(color, 0.94f), anchorX, anchorY, regionX, regionY, fallbackLod);
			appendVerticalQuad(buffer, minimumX, minimumY, maximumX, minimumY,
				object.baseHeight, topHeight, shadeColor(color, 0.78f), anchorX, anchorY, regionX, regionY, fallbackLod);
			appendVerticalQuad(buffer, minimumX, maximumY, maximumX, maximumY,
				object.baseHeight, topHeight, shadeColor(color, 1.04f), anchorX, anchorY, regionX, regionY, fallbackLod);
			appendTopQuad(buffer, minimumX, minimumY, object.sizeX, object.sizeY, topHeight,
				shadeColor(color, 1.12f), anchorX, anchorY, regionX, regionY, fallbackLod);
		}

		if (object.detailedVertices != null)
		{
			// detailedVertices holds nine ints per triangle: three corners of x, y, z model
			// coordinates.
			for (int face = 0; face < object.detailedVertices.length; face += 9)
			{
				for (int corner = 0; corner < 3; corner++)
				{
					int vertex = face + corner * 3;
					int modelX = object.detailedVertices[vertex];
					int modelY = object.detailedVertices[vertex + 1];
					int modelZ = object.detailedVertices[vertex + 2];
					int rotatedX;
					int rotatedY;
					// Rotates the model's x/z plane by quarter turns; rotation 1 maps (x, z) to
					// (-z, x), so (64, 0) becomes (0, 64).
					switch (object.rotation)
					{
						case 1:
							rotatedX = -modelZ;
							rotatedY = modelX;
							break;
						case 2:
							rotatedX = -modelX;
							rotatedY = -modelZ;
							break;
						case 3:
							rotatedX = modelZ;
							rotatedY = -modelX;
							break;
						default:
							rotatedX = modelX;
							rotatedY = modelZ;
							break;
					}
					// Objects with an odd size are offset by half a tile (64 local units).
					int worldX = rotatedX + (object.sizeX & 1) * 64;
					int worldY = rotatedY + (object.sizeY & 1) * 64;
					// Model y is scaled by height / 128: y 128 reaches topHeight and y 64 sits
					// halfway, at base - height / 2.
					int worldHeight = object.baseHeight - object.height * modelY / 128;
					// Colour is left unshaded here; the fragment shader shades LOD_OBJECT_DETAIL
					// from its surface normal.
					appendVertex(buffer, worldX, worldHeight, worldY, color,
						anchorX, anchorY, regionX, regionY, LOD_OBJECT_DETAIL);
				}
			}
		}
	}

	/**
	 * Horizontal quad at one height over the footprint, as two triangles sharing the minimum and
	 * maximum corners.
	 */
	private static void appendTopQuad(ByteBuffer buffer, int minimumX, int minimumY, int sizeX, int sizeY,
		int top, int color, int anchorX, int anchorY, int regionX, int regionY, int lodType)
	{
		appendVertex(buffer, minimumX, top, minimumY, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, minimumX + sizeX, top, minimumY, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, minimumX + sizeX, top, minimumY + sizeY, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, minimumX, top, minimumY, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, minimumX + sizeX, top, minimumY + sizeY, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, minimumX, top, minimumY + sizeY, color, anchorX, anchorY, regionX, regionY, lodType);
	}

	/** Scale an RGB565 colour by a brightness factor. */
	private static int shadeColor(int color, float multiplier)
	{
		// Expands the 5- and 6-bit channels to 0..255 (31 × 8.2258 and 63 × 4.0476 both reach
		// 255), scales, clamps and rounds back. Red 16 at 0.84: 16 × 8.2258 × 0.84 rounds to 111,
		// and (111 × 31 + 127) / 255 = 13. Factors above 1 brighten up to the full channel value.
		int red = Math.min(255, Math.round(((color >>> 11) & 31) * 8.225806f * multiplier));
		int green = Math.min(255, Math.round(((color >>> 5) & 63) * 4.047619f * multiplier));
		int blue = Math.min(255, Math.round((color & 31) * 8.225806f * multiplier));
		red = (red * 31 + 127) / 255;
		green = (green * 63 + 127) / 255;
		blue = (blue * 31 + 127) / 255;
		return (red << 11) | (green << 5) | blue;
	}

	/**
	 * Vertical quad between two ground points, from bottom to top height, as two triangles;
	 * positions are in whatever units the LOD type expects.
	 */
	private static void appendVerticalQuad(ByteBuffer buffer, int x1, int y1, int x2, int y2,
		int bottom, int top, int color, int anchorX, int anchorY, int regionX, int regionY, int lodType)
	{
		appendVertex(buffer, x1, bottom, y1, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, x2, bottom, y2, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, x2, top, y2, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, x1, bottom, y1, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, x2, top, y2, color, anchorX, anchorY, regionX, regionY, lodType);
		appendVertex(buffer, x1, top, y1, color, anchorX, anchorY, regionX, regionY, lodType);
	}

	/**
	 * True when the tile at the given tile offset holds a kind-0 object with the same id whose
	 * orientation includes the same diagonal bit. The neighbour may lie in another chunk, so its
	 * chunk is looked up from its own coordinates, and a missing chunk counts as no neighbour.
	 */
	private static boolean hasDiagonalWallNeighbor(
		Map<Integer, ObjectChunkData> objectChunks, int plane,
		RememberedObject object, int orientation, int offsetX, int offsetY)
	{
		int neighborX = object.worldX + offsetX;
		int neighborY = object.worldY + offsetY;
		ObjectChunkData chunk = objectChunks.get(
			KnownTileMemory.chunkKeyForWorld(neighborX, neighborY, plane));
		if (chunk == null)
		{
			return false;
		}
		RememberedObject neighbor = chunk.get(
			RememberedObject.identity(0, object.id, neighborX, neighborY));
		return neighbor != null
			&& (((neighbor.orientationA | neighbor.orientationB) & orientation) != 0);
	}

	/**
	 * Writes a diagonal wall quad as two triangles in local-unit offsets from the anchor.
	 */
	private static void appendDiagonalWallQuad(ByteBuffer buffer,
		int startX, int startY, int endX, int endY, int bottom, int top, int color,
		int anchorX, int anchorY, int regionX, int regionY,
		boolean extendStart, boolean extendEnd)
	{
		// Extend the diagonal by 32 local units toward each connected neighbour.
		final int extension = 32;
		// The signs of the run set the extension direction: for (0,64) to (64,128) both are +1, so
		// extending both ends gives (-32,32) to (96,160).
		int directionX = Integer.signum(endX - startX);
		int directionY = Integer.signum(endY - startY);
		if (extendStart)
		{
			startX -= directionX * extension;
			startY -= directionY * extension;
		}
		if (extendEnd)
		{
			endX += directionX * extension;
			endY += directionY * extension;
		}
		appendVertex(buffer, startX, bottom, startY, color, anchorX, anchorY, regionX, regionY, LOD_WALL_DIAGONAL);
		appendVertex(buffer, endX, bottom, endY, color, anchorX, anchorY, regionX, regionY, LOD_WALL_DIAGONAL);
		appendVertex(buffer, endX, top, endY, color, anchorX, anchorY, regionX, regionY, LOD_WALL_DIAGONAL);
		appendVertex(buffer, startX, bottom, startY, color, anchorX, anchorY, regionX, regionY, LOD_WALL_DIAGONAL);
		appendVertex(buffer, endX, top, endY, color, anchorX, anchorY, regionX, regionY, LOD_WALL_DIAGONAL);
		appendVertex(buffer, startX, top, startY, color, anchorX, anchorY, regionX, regionY, LOD_WALL_DIAGONAL);
	}

	/**
	 * Writes a ground quad from four corner heights ordered (x, y), (x + size, y), (x + size, y +
	 * size), (x, y + size), as triangles 0-1-2 and 0-2-3. Size is 1 for tiles, 64 for chunks and
	 * 128 for the coarse layer.
	 */
	private static void appendQuad(ByteBuffer buffer, int worldX, int worldY, int tileSize, int color,
		int[] cornerHeights, int chunkCenterX, int chunkCenterY, int regionCenterX, int regionCenterY, int lodType)
	{
		// Two triangles using the four corner heights.
		appendVertex(buffer, worldX, cornerHeights[0], worldY, color, chunkCenterX, chunkCenterY,
			regionCenterX, regionCenterY, lodType);
		appendVertex(buffer, worldX + tileSize, cornerHeights[1], worldY, color, chunkCenterX, chunkCenterY,
			regionCenterX, regionCenterY, lodType);
		appendVertex(buffer, worldX + tileSize, cornerHeights[2], worldY + tileSize, color, chunkCenterX, chunkCenterY,
			regionCenterX, regionCenterY, lodType);
		appendVertex(buffer, worldX, cornerHeights[0], worldY, color, chunkCenterX, chunkCenterY,
			regionCenterX, regionCenterY, lodType);
		appendVertex(buffer, worldX + tileSize, cornerHeights[2], worldY + tileSize, color, chunkCenterX, chunkCenterY,
			regionCenterX, regionCenterY, lodType);
		appendVertex(buffer, worldX, cornerHeights[3], worldY + tileSize, color, chunkCenterX, chunkCenterY,
			regionCenterX, regionCenterY, lodType);
	}

	/**
	 * Writes one 18-byte vertex as nine shorts in the order the VAO expects; colour and LOD type
	 * are cast, the other values clamped by toShort.
	 */
	private static void appendVertex(ByteBuffer buffer, int x, int height, int y, int color,
		int chunkCenterX, int chunkCenterY, int regionCenterX, int regionCenterY, int lodType)
	{
		buffer.putShort(toShort(x));
		buffer.putShort(toShort(height));
		buffer.putShort(toShort(y));
		buffer.putShort((short) color);
		buffer.putShort(toShort(chunkCenterX));
		buffer.putShort(toShort(chunkCenterY));
		buffer.putShort(toShort(regionCenterX));
		buffer.putShort(toShort(regionCenterY));
		buffer.putShort((short) lodType);
	}

	/**
	 * Clamps instead of wrapping, so 40000 becomes 32767 rather than a negative coordinate.
	 */
	private static short toShort(int value)
	{
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
	}

	/**
	 * Returns the world tile at the scene's (0, 0), packed x high and y low. With the player in
	 * this scene it is the player's world tile minus its scene tile, so world (3222, 3218) at
	 * scene (52, 52) gives origin (3170, 3166); otherwise the scene's base coordinates are used.
	 */
	private static long nativeSceneOrigin(Scene scene, Player player, int plane)
	{
		LocalPoint local = player.getLocalLocation();
		Tile[][][] tiles = scene.getTiles();
		boolean playerInScene = player != null && player.getWorldView() != null
			&& player.getWorldView().getId() == scene.getWorldViewId();
		if (playerInScene && local != null && tiles != null && plane >= 0 && plane < tiles.length
			&& tiles[plane] != null)
		{
			// Local coordinates shift down by LOCAL_COORD_BITS to give scene tile indices.
			int sceneX = local.getX() >> Perspective.LOCAL_COORD_BITS;
			int sceneY = local.getY() >> Perspective.LOCAL_COORD_BITS;
			if (sceneX >= 0 && sceneX < tiles[plane].length && tiles[plane][sceneX] != null
				&& sceneY >= 0 && sceneY < tiles[plane][sceneX].length)
			{
				Tile tile = tiles[plane][sceneX][sceneY];
				if (tile != null)
				{
					WorldPoint world = tile.getWorldLocation();
					Point location = tile.getSceneLocation();
					if (world != null && location != null)
					{
						int originX = world.getX() - location.getX();
						int originY = world.getY() - location.getY();
						return ((long) originX << 32) | (originY & 0xffffffffL);
					}
				}
			}
		}

		return ((long) scene.getBaseX() << 32) | (scene.getBaseY() & 0xffffffffL);
	}

	/**
	 * Width in tiles of the plane's extended tile array, falling back to the regular tiles and
	 * then to SCENE_SIZE, and never less than SCENE_SIZE.
	 */
	private static int nativeSceneSize(Scene scene, int plane)
	{
		Tile[][][] tiles = scene.getExtendedTiles();
		if (tiles == null || plane < 0 || plane >= tiles.length || tiles[plane] == null)
		{
			tiles = scene.getTiles();
		}
		if (tiles == null || plane < 0 || plane >= tiles.length || tiles[plane] == null)
		{
			return Perspective.SCENE_SIZE;
		}
		return Math.max(Perspective.SCENE_SIZE, tiles[plane].length);
	}

	/**
	 * Draws a white 12-edge box around the part of the scene within draw distance of the camera,
	 * in local units relative to the scene origin, and publishes its tile bounds with the host
	 * projection as a BoundaryDiagnosticFrame. It runs only while a host program with a worldProj
	 * uniform is bound, borrows that projection, and restores the global GL state it touches.
	 */
	private void drawGpuBoundaryFrame(Scene scene, float cameraX, float cameraZ)
	{
		// Draw a box around the area within draw distance of the camera.
		int worldProgram = GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM);
		if (worldProgram == 0 || worldProgram == gpuProgram)
		{
			// Returns when no program or only this overlay's own program is bound, since there is
			// then no host projection to read.
			return;
		}
		if (worldProgram != gpuWorldProgram)
		{
			gpuWorldProgram = worldProgram;
			gpuWorldProjectionLocation =
				GL30C.glGetUniformLocation(worldProgram, "worldProj");
		}
		if (gpuWorldProjectionLocation < 0)
		{
			return;
		}
		Player player = client.getLocalPlayer();
		WorldView worldView = player == null ? null : player.getWorldView();
		if (player == null || worldView == null)
		{
			return;
		}
		int plane = worldView.getPlane();
		long sceneOriginBits = nativeSceneOrigin(scene, player, plane);
		int sceneX = (int) (sceneOriginBits >> 32);
		int sceneY = (int) sceneOriginBits;
		int drawDistance = Math.max(0, scene.getDrawDistance());
		// Expanded map loading is counted in 8-tile zones, so a setting of 2 widens the allowed
		// range by 16 tiles on each side.
		int expansion =
			Math.max(0, client.getExpandedMapLoading()) * 8;
		// minimum and maximum sit one tile inside the loaded area, and the box is clamped to them.
		// With draw distance 25 and camera x 6656, left is 6656 - 25 × 128 = 3456.
		int minimum = (-expansion + 1) * Perspective.LOCAL_TILE_SIZE;
		int maximum = (Perspective.SCENE_SIZE + expansion - 1) * Perspective.LOCAL_TILE_SIZE;
		int left = Math.max(minimum,
			Math.round(cameraX - drawDistance * Perspective.LOCAL_TILE_SIZE));
		int right = Math.min(maximum,
			Math.round(cameraX + drawDistance * Perspective.LOCAL_TILE_SIZE));
		int bottom = Math.max(minimum,
			Math.round(cameraZ - drawDistance * Perspective.LOCAL_TILE_SIZE));
		int top = Math.min(maximum,
			Math.round(cameraZ + drawDistance * Perspective.LOCAL_TILE_SIZE));
		// A box that collapses after clamping is not drawn.
		if (right <= left || top <= bottom)
		{
			return;
		}

		// The twelve edges of a box, drawn as line primitives.
		int frameVertices = 24;
		ByteBuffer frame = BufferUtils.createByteBuffer(frameVertices * VERTEX_BYTES)
			.order(ByteOrder.nativeOrder());
		appendBoundaryLine(frame, left, GPU_BOUNDARY_FRAME_BOTTOM, bottom, right, GPU_BOUNDARY_FRAME_BOTTOM, bottom, sceneX, sceneY);
		appendBoundaryLine(frame, right, GPU_BOUNDARY_FRAME_BOTTOM, bottom, right, GPU_BOUNDARY_FRAME_BOTTOM, top, sceneX, sceneY);
		appendBoundaryLine(frame, right, GPU_BOUNDARY_FRAME_BOTTOM, top, left, GPU_BOUNDARY_FRAME_BOTTOM, top, sceneX, sceneY);
		appendBoundaryLine(frame, left, GPU_BOUNDARY_FRAME_BOTTOM, top, left, GPU_BOUNDARY_FRAME_BOTTOM, bottom, sceneX, sceneY);
		appendBoundaryLine(frame, left, GPU_BOUNDARY_FRAME_TOP, bottom, right, GPU_BOUNDARY_FRAME_TOP, bottom, sceneX, sceneY);
		appendBoundaryLine(frame, right, GPU_BOUNDARY_FRAME_TOP, bottom, right, GPU_BOUNDARY_FRAME_TOP, top, sceneX, sceneY);
		appendBoundaryLine(frame, right, GPU_BOUNDARY_FRAME_TOP, top, left, GPU_BOUNDARY_FRAME_TOP, top, sceneX, sceneY);
		appendBoundaryLine(frame, left, GPU_BOUNDARY_FRAME_TOP, top, left, GPU_BOUNDARY_FRAME_TOP, bottom, sceneX, sceneY);
		appendBoundaryLine(frame, left, GPU_BOUNDARY_FRAME_BOTTOM, bottom, left, GPU_BOUNDARY_FRAME_TOP, bottom, sceneX, sceneY);
		appendBoundaryLine(frame, right, GPU_BOUNDARY_FRAME_BOTTOM, bottom, right, GPU_BOUNDARY_FRAME_TOP, bottom, sceneX, sceneY);
		appendBoundaryLine(frame, right, GPU_BOUNDARY_FRAME_BOTTOM, top, right, GPU_BOUNDARY_FRAME_TOP, top, sceneX, sceneY);
		appendBoundaryLine(frame, left, GPU_BOUNDARY_FRAME_BOTTOM, top, left, GPU_BOUNDARY_FRAME_TOP, top, sceneX, sceneY);
		frame.flip();

		int previousProgram = worldProgram;
		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		int previousDepthFunction = GL30C.glGetInteger(GL30C.GL_DEPTH_FUNC);
		float previousLineWidth = GL30C.glGetFloat(GL30C.GL_LINE_WIDTH);
		boolean depthEnabled = GL30C.glIsEnabled(GL30C.GL_DEPTH_TEST);
		boolean cullEnabled = GL30C.glIsEnabled(GL30C.GL_CULL_FACE);
		boolean blendEnabled = GL30C.glIsEnabled(GL30C.GL_BLEND);
		boolean depthWrite = GL30C.glGetBoolean(GL30C.GL_DEPTH_WRITEMASK);
		GL30C.glGetBooleanv(GL30C.GL_COLOR_WRITEMASK, previousColorMask);
		try
		{
			gpuProjection.clear();
			GL30C.glGetUniformfv(worldProgram, gpuWorldProjectionLocation, gpuProjection);
			gpuProjection.position(0);
			gpuProjection.limit(16);
			float[] boundaryMatrix = new float[16];
			for (int i = 0; i < boundaryMatrix.length; i++)
			{
				boundaryMatrix[i] = gpuProjection.get(i);
			}
			// Bounds are converted from local units back to world tiles: left 3456 with scene x
			// 3170 gives 3170 + 27 = 3197.
			boundaryDiagnosticFrame = new BoundaryDiagnosticFrame(
				new TownProjection(boundaryMatrix, sceneX, sceneY),
				sceneX + left / (double) Perspective.LOCAL_TILE_SIZE,
				sceneX + right / (double) Perspective.LOCAL_TILE_SIZE,
				sceneY + bottom / (double) Perspective.LOCAL_TILE_SIZE,
				sceneY + top / (double) Perspective.LOCAL_TILE_SIZE);
			// The bounds are published before the program is checked, so they are available even
			// when no program can be built.
			ensureGpuResources();
			if (gpuProgram == 0 || gpuRenderFailed)
			{
				return;
			}
			if (gpuBoundaryFrameMesh == null)
			{
				gpuBoundaryFrameMesh = createGpuMeshRegion(Long.MIN_VALUE);
			}
			GL30C.glBindVertexArray(gpuBoundaryFrameMesh.vertexArray);
			GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, gpuBoundaryFrameMesh.vertexBuffer);
			GL30C.glBufferData(GL30C.GL_ARRAY_BUFFER, frame, GL30C.GL_DYNAMIC_DRAW);
			GL30C.glUseProgram(gpuProgram);
			GL30C.glUniformMatrix4fv(gpuProjectionLocation, false, gpuProjection);
			GL30C.glUniform2f(gpuOriginLocation, sceneX, sceneY);
			GL30C.glUniform2f(gpuPlayerLocation, cameraX / Perspective.LOCAL_TILE_SIZE,
				cameraZ / Perspective.LOCAL_TILE_SIZE);
			// LOD_BOUNDARY_FRAME passes the shader at any distance and is never discarded, so
			// these values only give the uniforms defined contents.
			GL30C.glUniform1f(gpuNearDistanceLocation, 0.0f);
			GL30C.glUniform1f(gpuMediumDistanceLocation, 0.0f);
			GL30C.glUniform1f(gpuObjectDetailDistanceLocation, 0.0f);
			GL30C.glUniform4f(gpuNativeSceneBoundsLocation, 0.0f, 0.0f, 0.0f, 0.0f);
			GL30C.glDisable(GL30C.GL_CULL_FACE);
			GL30C.glDisable(GL30C.GL_BLEND);
			// Draw the frame over everything, without writing depth.
			GL30C.glDisable(GL30C.GL_DEPTH_TEST);
			GL30C.glDepthMask(false);
			GL30C.glColorMask(true, true, true, true);
			FloatBuffer lineWidthRange = BufferUtils.createFloatBuffer(2);
			GL30C.glGetFloatv(GL30C.GL_ALIASED_LINE_WIDTH_RANGE, lineWidthRange);
			// Line width is capped by the driver's largest aliased width.
			GL30C.glLineWidth(Math.min(3.0f, lineWidthRange.get(1)));
			GL30C.glDrawArrays(GL30C.GL_LINES, 0, frameVertices);
		}
		finally
		{
			GL30C.glLineWidth(previousLineWidth);
			GL30C.glDepthMask(depthWrite);
			GL30C.glDepthFunc(previousDepthFunction);
			setEnabled(GL30C.GL_DEPTH_TEST, depthEnabled);
			setEnabled(GL30C.GL_CULL_FACE, cullEnabled);
			setEnabled(GL30C.GL_BLEND, blendEnabled);
			GL30C.glColorMask(previousColorMask.get(0) != 0, previousColorMask.get(1) != 0,
				previousColorMask.get(2) != 0, previousColorMask.get(3) != 0);
			GL30C.glUseProgram(previousProgram);
			GL30C.glBindVertexArray(previousVertexArray);
			GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
		}
	}

	/**
	 * Adds one line as two frame vertices; the scene origin goes in the LOD centres so the
	 * shader's object-local path maps the local-unit coordinates back onto themselves.
	 */
	private static void appendBoundaryLine(ByteBuffer buffer,
		int x1, int y1, int z1, int x2, int y2, int z2, int sceneX, int sceneY)
	{
		appendVertex(buffer, x1, y1, z1, 0xffff, sceneX, sceneY, 0, 0, LOD_BOUNDARY_FRAME);
		appendVertex(buffer, x2, y2, z2, 0xffff, sceneX, sceneY, 0, 0, LOD_BOUNDARY_FRAME);
	}

	/**
	 * Draws every uploaded region with the host's world projection, read from the program
	 * currently bound, so the mesh lines up with the native scene; the copied matrix is also
	 * published as townProjection. Regions are drawn twice, a depth-only pass and then a colour
	 * pass with GL_EQUAL, so only the surface that won the depth test at a pixel is coloured.
	 */
	private void drawGpuMesh(Scene scene, WorldPoint player, int sceneX, int sceneY, int nativeSceneTiles)
	{
		// Only draw while another program, one with a worldProj uniform, is bound.
		int worldProgram = GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM);
		if (worldProgram == 0 || worldProgram == gpuProgram)
		{
			return;
		}
		if (worldProgram != gpuWorldProgram)
		{
			gpuWorldProgram = worldProgram;
			gpuWorldProjectionLocation =
				GL30C.glGetUniformLocation(worldProgram, "worldProj");
		}
		if (gpuWorldProjectionLocation < 0)
		{
			return;
		}
		// glGetUniformfv fills the buffer; position and limit are reset so all 16 floats can be
		// read and passed on.
		gpuProjection.clear();
		GL30C.glGetUniformfv(worldProgram, gpuWorldProjectionLocation, gpuProjection);
		gpuProjection.position(0);
		gpuProjection.limit(16);
		float[] townWorldProjection = new float[16];
		for (int i = 0; i < townWorldProjection.length; i++)
		{
			townWorldProjection[i] = gpuProjection.get(i);
		}
		// Publish this frame's projection for projecting town points.
		townProjection = new TownProjection(townWorldProjection, sceneX, sceneY);
		int previousProgram = worldProgram;
		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		int previousDepthFunction = GL30C.glGetInteger(GL30C.GL_DEPTH_FUNC);
		boolean depthEnabled = GL30C.glIsEnabled(GL30C.GL_DEPTH_TEST);
		boolean cullEnabled = GL30C.glIsEnabled(GL30C.GL_CULL_FACE);
		boolean blendEnabled = GL30C.glIsEnabled(GL30C.GL_BLEND);
		boolean polygonOffsetEnabled = GL30C.glIsEnabled(GL30C.GL_POLYGON_OFFSET_FILL);
		boolean depthWrite = GL30C.glGetBoolean(GL30C.GL_DEPTH_WRITEMASK);
		float polygonOffsetFactor = GL30C.glGetFloat(GL30C.GL_POLYGON_OFFSET_FACTOR);
		float polygonOffsetUnits = GL30C.glGetFloat(GL30C.GL_POLYGON_OFFSET_UNITS);
		int blendSourceRgb = GL30C.glGetInteger(GL30C.GL_BLEND_SRC_RGB);
		int blendDestinationRgb = GL30C.glGetInteger(GL30C.GL_BLEND_DST_RGB);
		int blendSourceAlpha = GL30C.glGetInteger(GL30C.GL_BLEND_SRC_ALPHA);
		int blendDestinationAlpha = GL30C.glGetInteger(GL30C.GL_BLEND_DST_ALPHA);
		GL30C.glGetBooleanv(GL30C.GL_COLOR_WRITEMASK, previousColorMask);

		try
		{
			GL30C.glUseProgram(gpuProgram);
			GL30C.glUniformMatrix4fv(gpuProjectionLocation, false, gpuProjection);
			GL30C.glUniform2f(gpuOriginLocation, sceneX, sceneY);
			GL30C.glUniform2f(gpuPlayerLocation, player.getX(), player.getY());
			// Fragments inside the native scene, including any extended border,
			// are discarded by the fragment shader.
			int sourceMargin = Math.max(0, (nativeSceneTiles - Perspective.SCENE_SIZE) / 2);
			GL30C.glUniform4f(gpuNativeSceneBoundsLocation,
				sceneX - sourceMargin, sceneY - sourceMargin,
				sceneX + Perspective.SCENE_SIZE + sourceMargin,
				sceneY + Perspective.SCENE_SIZE + sourceMargin);
			int nearDistance = Math.max(0, Math.min(20000, config.knownTileNearDistance()));
			int mediumDistance = Math.max(nearDistance + 1, Math.min(6000, config.knownTileMediumDistance()));
			// The shader compares squared distances.
			GL30C.glUniform1f(gpuNearDistanceLocation, (float) nearDistance * nearDistance);
			GL30C.glUniform1f(gpuMediumDistanceLocation, (float) mediumDistance * mediumDistance);
			int objectDetailDistance = Math.max(0, Math.min(2000, config.knownTileObjectDetailDistance()));
			// Zero maps to -1 so no squared distance is ever at or below it: detail meshes never
			// show and proxies always do.
			float squaredObjectDetailDistance = objectDetailDistance == 0
				? -1.0f : (float) objectDetailDistance * objectDetailDistance;
			GL30C.glUniform1f(gpuObjectDetailDistanceLocation, squaredObjectDetailDistance);

			GL30C.glDisable(GL30C.GL_CULL_FACE);
			GL30C.glDisable(GL30C.GL_BLEND);
			// Depth-only pass first, then a colour pass limited to the
			// fragments that won the depth test.
			GL30C.glEnable(GL30C.GL_DEPTH_TEST);
			// GL_GREATER keeps the fragment with the larger depth value; the negative polygon
			// offset stays on for both passes, so GL_EQUAL in the colour pass still matches the
			// depth written in the first.
			GL30C.glDepthFunc(GL30C.GL_GREATER);
			GL30C.glDepthMask(true);
			GL30C.glEnable(GL30C.GL_POLYGON_OFFSET_FILL);
			GL30C.glPolygonOffset(-1.0f, -1.0f);
			GL30C.glColorMask(false, false, false, false);
			// Regions are drawn in map order; the depth pass makes the visible result independent
			// of that order.
			for (GpuMeshRegion region : gpuMeshRegions.values())
			{
				GL30C.glBindVertexArray(region.vertexArray);
				GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, region.vertexCount);
			}
			GL30C.glColorMask(true, true, true, true);
			GL30C.glDepthFunc(GL30C.GL_EQUAL);
			GL30C.glDepthMask(false);
			for (GpuMeshRegion region : gpuMeshRegions.values())
			{
				GL30C.glBindVertexArray(region.vertexArray);
				GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, region.vertexCount);
			}
		}
		finally
		{
			GL30C.glColorMask(previousColorMask.get(0) != 0, previousColorMask.get(1) != 0,
				previousColorMask.get(2) != 0, previousColorMask.get(3) != 0);
			GL30C.glPolygonOffset(polygonOffsetFactor, polygonOffsetUnits);
			GL30C.glDepthMask(depthWrite);
			GL30C.glDepthFunc(previousDepthFunction);
			setEnabled(GL30C.GL_POLYGON_OFFSET_FILL, polygonOffsetEnabled);
			setEnabled(GL30C.GL_DEPTH_TEST, depthEnabled);
			setEnabled(GL30C.GL_CULL_FACE, cullEnabled);
			setEnabled(GL30C.GL_BLEND, blendEnabled);
			GL30C.glBlendFuncSeparate(blendSourceRgb, blendDestinationRgb,
				blendSourceAlpha, blendDestinationAlpha);
			GL30C.glUseProgram(previousProgram);
			GL30C.glBindVertexArray(previousVertexArray);
			GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
		}
	}

	/**
	 * Squared tile distance from the player to a town centre, in long to avoid overflow.
	 */
	private static long townDistanceSquared(WorldPoint player, TownLabel town)
	{
		long dx = town.worldX - (long) player.getX();
		long dy = town.worldY - (long) player.getY();
		return dx * dx + dy * dy;
	}

	/**
	 * Creates the shader program once per GL context. When the context changes, every cached GL
	 * name, uniform location and mesh request is forgotten and the builder queue cleared, so
	 * regions are requested again for the new context. Compile or link failures throw
	 * IllegalStateException and leave gpuProgram at 0.
	 */
	private void ensureGpuResources()
	{
		GLCapabilities capabilities = GL.getCapabilities();
		if (gpuCapabilities != capabilities)
		{
			gpuCapabilities = capabilities;
			gpuProgram = 0;
			gpuMeshRegions.clear();
			gpuBoundaryFrameMesh = null;
			gpuWorldProgram = 0;
			gpuWorldProjectionLocation = -1;
			gpuProjectionLocation = 0;
			gpuOriginLocation = 0;
			gpuPlayerLocation = 0;
			gpuNearDistanceLocation = 0;
			gpuMediumDistanceLocation = 0;
			gpuObjectDetailDistanceLocation = 0;
			gpuNativeSceneBoundsLocation = 0;
			requestedChunks = null;
			requestedObjectChunks = null;
			gpuMeshPlane = -1;
			gpuMeshInitialized = false;
			latestRegionRevisions.clear();
			readyMeshRegions.clear();
			synchronized (meshBuildLock)
			{
				pendingMeshRegions.clear();
			}
			gpuRenderFailed = false;
			gpuErrorLogged = false;
		}

		if (gpuProgram != 0 || gpuRenderFailed)
		{
			return;
		}

		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		int vertexShader = compileShader(GL30C.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = compileShader(GL30C.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);

		gpuProgram = GL30C.glCreateProgram();
		GL30C.glAttachShader(gpuProgram, vertexShader);
		GL30C.glAttachShader(gpuProgram, fragmentShader);
		GL30C.glLinkProgram(gpuProgram);
		// Shaders can be deleted once linked; the program keeps what it needs.
		GL30C.glDeleteShader(vertexShader);
		GL30C.glDeleteShader(fragmentShader);
		if (GL30C.glGetProgrami(gpuProgram, GL30C.GL_LINK_STATUS) == 0)
		{
			String log = GL30C.glGetProgramInfoLog(gpuProgram);
			GL30C.glDeleteProgram(gpuProgram);
			gpuProgram = 0;
			throw new IllegalStateException("Distant Gielinor shader link failed: " + log);
		}

		gpuProjectionLocation = GL30C.glGetUniformLocation(gpuProgram, "worldProjection");
		gpuOriginLocation = GL30C.glGetUniformLocation(gpuProgram, "sceneOrigin");
		gpuPlayerLocation = GL30C.glGetUniformLocation(gpuProgram, "playerPosition");
		gpuNearDistanceLocation = GL30C.glGetUniformLocation(gpuProgram, "nearDistanceSquared");
		gpuMediumDistanceLocation = GL30C.glGetUniformLocation(gpuProgram, "mediumDistanceSquared");
		gpuObjectDetailDistanceLocation =
			GL30C.glGetUniformLocation(gpuProgram, "objectDetailDistanceSquared");
		gpuNativeSceneBoundsLocation = GL30C.glGetUniformLocation(gpuProgram, "nativeSceneBounds");
		GL30C.glBindVertexArray(previousVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
	}

	/**
	 * Compiles one shader, deleting it and throwing with the driver's info log on failure.
	 */
	private static int compileShader(int type, String source)
	{
		int shader = GL30C.glCreateShader(type);
		GL30C.glShaderSource(shader, source);
		GL30C.glCompileShader(shader);
		if (GL30C.glGetShaderi(shader, GL30C.GL_COMPILE_STATUS) != GL30C.GL_TRUE)
		{
			String log = GL30C.glGetShaderInfoLog(shader);
			GL30C.glDeleteShader(shader);
			throw new IllegalStateException("Distant Gielinor shader compile failed: " + log);
		}
		return shader;
	}

	/**
	 * Sets a GL capability back to a saved on or off state.
	 */
	private static void setEnabled(int capability, boolean enabled)
	{
		if (enabled)
		{
			GL30C.glEnable(capability);
		}
		else
		{
			GL30C.glDisable(capability);
		}
	}

	/**
	 * Point after BoundaryProjection.transform; depth decides near-plane clipping and divides x
	 * and y in project.
	 */
	private static final class CameraPoint
	{
		private final double x;
		private final double y;
		private final double depth;

		private CameraPoint(double x, double y, double depth)
		{
			this.x = x;
			this.y = y;
			this.depth = depth;
		}

		/**
		 * Interpolates to where the segment crosses depth GPU_BOUNDARY_NEAR_PLANE. Inside depth
		 * 150 and outside depth -50 give ratio (50 - 150) / (-200) = 0.5, the midpoint. Equal
		 * depths give ratio 0 instead of dividing by zero.
		 */
		private static CameraPoint atNearPlane(CameraPoint inside, CameraPoint outside)
		{
			double distance = outside.depth - inside.depth;
			double ratio = distance == 0.0 ? 0.0
				: (GPU_BOUNDARY_NEAR_PLANE - inside.depth) / distance;
			return new CameraPoint(
				inside.x + (outside.x - inside.x) * ratio,
				inside.y + (outside.y - inside.y) * ratio,
				GPU_BOUNDARY_NEAR_PLANE);
		}
	}

	/** Projects local scene points with the client's camera. */
	private static final class BoundaryProjection
	{
		/**
		 * Camera state is copied once at construction, so all walls of one frame use the same
		 * view.
		 */
		private final double cameraX;
		private final double cameraY;
		private final double cameraZ;
		private final double pitchSin;
		private final double pitchCos;
		private final double yawSin;
		private final double yawCos;
		private final double viewportCenterX;
		private final double viewportCenterY;
		private final int scale;

		private BoundaryProjection(Client client)
		{
			cameraX = client.getCameraFpX();
			cameraY = client.getCameraFpY();
			cameraZ = client.getCameraFpZ();
			pitchSin = Math.sin(client.getCameraFpPitch());
			pitchCos = Math.cos(client.getCameraFpPitch());
			yawSin = Math.sin(client.getCameraFpYaw());
			yawCos = Math.cos(client.getCameraFpYaw());
			viewportCenterX = client.getViewportXOffset() + client.getViewportWidth() / 2.0;
			viewportCenterY = client.getViewportYOffset() + client.getViewportHeight() / 2.0;
			scale = client.getScale();
		}

		/**
		 * Translates by the camera position, rotates by yaw around the vertical axis and then by
		 * pitch; depth is the distance along the view direction that project divides by.
		 */
		private CameraPoint transform(double worldX, double worldY, double height)
		{
			double dx = worldX - cameraX;
			double dy = worldY - cameraY;
			double worldZ = height - cameraZ;
			double x = dx * yawCos + dy * yawSin;
			double temporaryY = dy * yawCos - dx * yawSin;
			double y = worldZ * pitchCos - temporaryY * pitchSin;
			double depth = temporaryY * pitchCos + worldZ * pitchSin;
			return new CameraPoint(x, y, depth);
		}

		/**
		 * Perspective divide scaled by the client's zoom scale and offset to the viewport centre;
		 * callers clip to the near plane first, so depth is at least 50 here.
		 */
		private Point project(CameraPoint point)
		{
			int screenX = (int) Math.round(viewportCenterX + point.x * scale / point.depth);
			int screenY = (int) Math.round(viewportCenterY + point.y * scale / point.depth);
			return new Point(screenX, screenY);
		}
	}

	private static final class TownLabel
	{
		private final String name;
		private final int worldX;
		private final int worldY;
		private final int widthTiles;
		private final int heightTiles;

		private TownLabel(String name, int worldX, int worldY, int widthTiles, int heightTiles)
		{
			this.name = name;
			this.worldX = worldX;
			this.worldY = worldY;
			this.widthTiles = widthTiles;
			this.heightTiles = heightTiles;
		}
	}

	/** Projects world tile coordinates to the canvas with a captured GPU projection matrix. */
	private static final class TownProjection
	{
		private final float[] matrix;
		private final int sceneOriginX;
		private final int sceneOriginY;

		private TownProjection(float[] matrix, int sceneOriginX, int sceneOriginY)
		{
			this.matrix = matrix;
			this.sceneOriginX = sceneOriginX;
			this.sceneOriginY = sceneOriginY;
		}

		/**
		 * Multiplies (local x, height, local y, 1) by the column-major matrix, divides by w and
		 * maps normalized coordinates to viewport pixels with y flipped, so ndc (0, 0) lands on
		 * the viewport centre. Returns null for an empty viewport or for w at or below 0.001,
		 * which covers points behind the camera.
		 */
		private Point project(Client client, double worldX, double worldY, double height)
		{
			int viewportWidth = client.getViewportWidth();
			int viewportHeight = client.getViewportHeight();
			if (viewportWidth <= 0 || viewportHeight <= 0)
			{
				return null;
			}

			double localXUnits = (worldX - sceneOriginX) * Perspective.LOCAL_TILE_SIZE;
			double localYUnits = (worldY - sceneOriginY) * Perspective.LOCAL_TILE_SIZE;
			double clipX = matrix[0] * localXUnits + matrix[4] * height + matrix[8] * localYUnits + matrix[12];
			double clipY = matrix[1] * localXUnits + matrix[5] * height + matrix[9] * localYUnits + matrix[13];
			double clipW = matrix[3] * localXUnits + matrix[7] * height + matrix[11] * localYUnits + matrix[15];
			if (clipW <= 0.001)
			{
				return null;
			}

			double ndcX = clipX / clipW;
			double ndcY = clipY / clipW;
			int screenX = client.getViewportXOffset() + (int) Math.round((ndcX + 1.0) * viewportWidth / 2.0);
			int screenY = client.getViewportYOffset() + (int) Math.round((1.0 - ndcY) * viewportHeight / 2.0);
			return new Point(screenX, screenY);
		}
	}

	/** Immutable projected north/east/south/west boundary rail. */
	private static final class BoundaryDiagnosticFrame
	{
		private final TownProjection projection;
		private final double west;
		private final double east;
		private final double south;
		private final double north;

		private BoundaryDiagnosticFrame(TownProjection projection, double west,
			double east, double south, double north)
		{
			this.projection = projection;
			this.west = west;
			this.east = east;
			this.south = south;
			this.north = north;
		}

		/**
		 * Projects the frame's four corners at one height, in south-west, south-east, north-east,
		 * north-west order.
		 */
		private Point[] project(Client client, int height)
		{
			return new Point[] {
				projection.project(client, west, south, height),
				projection.project(client, east, south, height),
				projection.project(client, east, north, height),
				projection.project(client, west, north, height)
			};
		}
	}

	/**
	 * Zones drawn in the last scene frame. edges() returns the outer boundary
	 * of the set in local scene units.
	 */
	private static final class BoundaryZoneFrame
	{
		/** One zone is 8x8 tiles. */
		private static final int ZONE_UNITS = 8 * Perspective.LOCAL_TILE_SIZE;
		private final int worldViewId;
		private final int zoneOffset;
		private final Set<Long> zones;

		private BoundaryZoneFrame(int worldViewId, int zoneOffset, Set<Long> zones)
		{
			this.worldViewId = worldViewId;
			this.zoneOffset = zoneOffset;
			this.zones = zones;
		}

		/**
		 * Emits a zone side only where the neighbouring zone is missing, so shared sides cancel
		 * and only the outer outline remains; sides are wound consistently around each zone. A
		 * single zone at (zoneOffset, zoneOffset) gives the square 0..1024 on both axes with four
		 * edges, and two adjacent zones give six.
		 */
		private List<BoundaryEdge> edges()
		{
			List<BoundaryEdge> edges = new ArrayList<>();
			for (Long key : zones)
			{
				int zx = (int) (key >> 32);
				// The cast through long keeps the low 32 bits, recovering a negative y as well.
				int zy = (int) (long) key;
				int west = (zx - zoneOffset) * ZONE_UNITS;
				int south = (zy - zoneOffset) * ZONE_UNITS;
				int east = west + ZONE_UNITS;
				int north = south + ZONE_UNITS;
				if (!zones.contains(boundaryZoneKey(zx - 1, zy)))
				{
					edges.add(new BoundaryEdge(west, south, west, north));
				}
				if (!zones.contains(boundaryZoneKey(zx + 1, zy)))
				{
					edges.add(new BoundaryEdge(east, north, east, south));
				}
				if (!zones.contains(boundaryZoneKey(zx, zy - 1)))
				{
					edges.add(new BoundaryEdge(east, south, west, south));
				}
				if (!zones.contains(boundaryZoneKey(zx, zy + 1)))
				{
					edges.add(new BoundaryEdge(west, north, east, north));
				}
			}
			return edges;
		}
	}

	/**
	 * One side of the zone outline in local units, from (x1, y1) to (x2, y2).
	 */
	private static final class BoundaryEdge
	{
		private final int x1;
		private final int y1;
		private final int x2;
		private final int y2;

		private BoundaryEdge(int x1, int y1, int x2, int y2)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}

	/**
	 * Work item for the builder thread, holding the snapshot maps it was requested with so the
	 * build reads a fixed state.
	 */
	private static final class MeshRegionRequest
	{
		private final long regionKey;
		private final int plane;
		private final long revision;
		private final Map<Integer, ChunkData> chunks;
		private final Map<Integer, ObjectChunkData> objectChunks;

		private MeshRegionRequest(long regionKey, int plane, long revision,
			Map<Integer, ChunkData> chunks,
			Map<Integer, ObjectChunkData> objectChunks)
		{
			this.regionKey = regionKey;
			this.plane = plane;
			this.revision = revision;
			this.chunks = chunks;
			this.objectChunks = objectChunks;
		}
	}

	/**
	 * Result handed back to the GL path; vertices is null and vertexCount 0 for an empty region.
	 */
	private static final class MeshRegionData
	{
		private final long regionKey;
		private final int plane;
		private final long revision;
		private final ByteBuffer vertices;
		private final int vertexCount;

		private MeshRegionData(long regionKey, int plane, long revision, ByteBuffer vertices, int vertexCount)
		{
			this.regionKey = regionKey;
			this.plane = plane;
			this.revision = revision;
			this.vertices = vertices;
			this.vertexCount = vertexCount;
		}
	}

	/**
	 * GL objects for one uploaded region; vertexCount changes on each re-upload.
	 */
	private static final class GpuMeshRegion
	{
		private final long regionKey;
		private final int vertexArray;
		private final int vertexBuffer;
		private int vertexCount;

		private GpuMeshRegion(long regionKey, int vertexArray, int vertexBuffer)
		{
			this.regionKey = regionKey;
			this.vertexArray = vertexArray;
			this.vertexBuffer = vertexBuffer;
		}
	}

	/**
	 * Collects colour and height totals of a region's chunks to produce its single coarse quad.
	 */
	private static final class CoarseAccumulator
	{
		private final int worldX;
		private final int worldY;
		private final int[] cornerHeights = new int[4];
		private final boolean[] cornerHeightsKnown = new boolean[4];
		private long red;
		private long green;
		private long blue;
		private long count;
		private long heightSum;
		private long heightCount;

		private CoarseAccumulator(int worldX, int worldY)
		{
			this.worldX = worldX;
			this.worldY = worldY;
		}

		/**
		 * Adds a chunk's totals; the corner checks compare the chunk's base tile with each region
		 * corner, so a region corner is read only from the chunk that contains it.
		 */
		private void add(ChunkData chunk, int baseWorldX, int baseWorldY)
		{
			red += chunk.redTotal();
			green += chunk.greenTotal();
			blue += chunk.blueTotal();
			count += chunk.knownTileCount();
			heightSum += chunk.heightTotal();
			heightCount += chunk.heightValueCount();
			// Each region corner takes its height from the corner tile of the
			// chunk at that corner; missing corners fall back to the average.
			if (chunk.hasHeights(0) && baseWorldX == worldX && baseWorldY == worldY)
			{
				setCorner(0, chunk.heightAt(0, 0));
			}
			// Tile 63 ends the first row, 4032 = 64 × 63 starts the last row and 4095 is the last
			// tile; corners 0 to 3 follow appendQuad's order.
			int lastColumn = 63;
			int lastRowStart = 64 * lastColumn;
			int lastTile = 64 * 64 - 1;
			if (chunk.hasHeights(lastColumn)
				&& baseWorldX == worldX + COARSE_TILE_SIZE - 64
				&& baseWorldY == worldY)
			{
				setCorner(1, chunk.heightAt(lastColumn, 1));
			}
			if (chunk.hasHeights(lastTile)
				&& baseWorldX == worldX + COARSE_TILE_SIZE - 64
				&& baseWorldY == worldY + COARSE_TILE_SIZE - 64)
			{
				setCorner(2, chunk.heightAt(lastTile, 2));
			}
			if (chunk.hasHeights(lastRowStart)
				&& baseWorldX == worldX
				&& baseWorldY == worldY + COARSE_TILE_SIZE - 64)
			{
				setCorner(3, chunk.heightAt(lastRowStart, 3));
			}
		}

		private void setCorner(int corner, int height)
		{
			cornerHeights[corner] = height;
			cornerHeightsKnown[corner] = true;
		}

		/**
		 * Averages colour over known tiles, packs it as 0xRRGGBB and converts it to RGB565;
		 * corners never set take the mean height, or 0 when no heights were added. Returns null
		 * when no tile was added.
		 */
		private CoarseChunk toChunk()
		{
			if (count == 0)
			{
				return null;
			}

			int packedRgb = ((int) (red / count) << 16)
				| ((int) (green / count) << 8)
				| (int) (blue / count);
			int fallbackHeight = heightCount == 0 ? 0 : (int) (heightSum / heightCount);
			for (int i = 0; i < cornerHeights.length; i++)
			{
				if (!cornerHeightsKnown[i])
				{
					cornerHeights[i] = fallbackHeight;
				}
			}
			return new CoarseChunk(worldX, worldY, Short.toUnsignedInt(KnownTileMemory.rgb565(packedRgb)),
				cornerHeights);
		}
	}

	/**
	 * Region-sized quad ready for appendQuad, with its corner position, RGB565 colour and corner
	 * heights.
	 */
	private static final class CoarseChunk
	{
		private final int worldX;
		private final int worldY;
		private final int color;
		private final int[] cornerHeights;

		private CoarseChunk(int worldX, int worldY, int color, int[] cornerHeights)
		{
			this.worldX = worldX;
			this.worldY = worldY;
			this.color = color;
			this.cornerHeights = cornerHeights;
		}
	}
}
