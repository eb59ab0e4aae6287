/*
 * Turns a tile's wall object and its structure-named game objects into remembered objects. Each
 * object gets a clamped height, a blended color and a sample of its triangles. Lookups check the
 * caller's pending updates map first, then the committed objectChunks map. Changes go only into
 * per-chunk copies held in updates. The shared objectColorRefreshAttempted set makes later
 * captures skip objects that are already stored and whose model was already inspected. Each object
 * stored for the first time adds its south-west location to newlyCapturedObjects.
 */
package com.example.essentialsplus.helpers;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.Mesh;
import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Renderable;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.WorldPoint;

/** Extracts world objects from a game tile into the cached object-chunk format. */
final class KnownTileObjectCapture {

	private final Client client;

	/** Resolves colors from object renderables. */
	private final KnownTileColorizer colorizer;
	/**
	 * Committed chunks by chunk key. This class only reads the map; changed chunks are copied into
	 * the caller's updates map instead.
	 */
	private final Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks;
	/**
	 * Identities of objects whose model has been inspected. The set is held by reference and added
	 * to here, so its owner sees the additions.
	 */
	private final Set<Long> objectColorRefreshAttempted;

	KnownTileObjectCapture(
		Client client,
		KnownTileColorizer colorizer,
		Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks,
		Set<Long> objectColorRefreshAttempted
	) {
		this.client = client;
		this.colorizer = colorizer;
		this.objectChunks = objectChunks;
		this.objectColorRefreshAttempted = objectColorRefreshAttempted;
	}

	/** Captures the tile's wall object and its structure-like game objects. */
	void captureTileObjects(
		Tile tile,
		Map<Integer, KnownTileMemory.ObjectChunkData> updates,
		List<WorldPoint> newlyCapturedObjects
	) {
		WallObject wallObject = tile.getWallObject();
		if (wallObject != null) {
			WorldPoint location = wallObject.getWorldLocation();
			if (location != null) {
				// Walls are stored as kind 0 at a fixed 1x1 size with rotation 0. Both
				// orientations and both renderables are kept.
				storeObject(
					wallObject.getId(),
					0,
					location.getX(),
					location.getY(),
					location.getPlane(),
					wallObject.getOrientationA(),
					wallObject.getOrientationB(),
					0,
					1,
					1,
					wallObject.getZ(),
					wallObject.getRenderable1(),
					wallObject.getRenderable2(),
					updates,
					newlyCapturedObjects
				);
			}
		}

		GameObject[] gameObjects = tile.getGameObjects();
		if (gameObjects == null) {
			return;
		}
		for (GameObject gameObject : gameObjects) {
			if (gameObject == null) {
				continue;
			}
			WorldPoint location = gameObject.getWorldLocation();
			if (location == null) {
				continue;
			}
			int id = gameObject.getId();
			// Sizes are clamped to 1..32 before they are used to shift the location.
			int sizeX = Math.max(1, Math.min(32, gameObject.sizeX()));
			int sizeY = Math.max(1, Math.min(32, gameObject.sizeY()));
			// Takes bits 9 and 10 of the orientation as a rotation from 0 to 3; for example, 1536
			// >>> 9 gives 3.
			int rotation = (gameObject.getOrientation() >>> 9) & 3;
			// Convert the object's centre tile to its south-west tile.
			int worldX = location.getX() - (sizeX - 1) / 2;
			// For a 3-wide object centred at x=100, (3-1)/2 is 1, giving 99. For width 2 the
			// integer division gives 0, so x stays 100.
			int worldY = location.getY() - (sizeY - 1) / 2;
			int chunkKey = KnownTileMemory.chunkKeyForWorld(worldX, worldY, location.getPlane());
			// Kind 1 must match the kind passed to storeObject below, so this early check finds
			// the same identity that storeObject would.
			long identity = KnownTileMemory.RememberedObject.identity(
				1,
				id,
				worldX,
				worldY
			);
			// This repeats storeObject's skip check so that an already-inspected object avoids the
			// definition lookup and the name filter.
			KnownTileMemory.ObjectChunkData existingChunk = updates.get(chunkKey);
			if (existingChunk == null) {
				existingChunk = objectChunks.get(chunkKey);
			}
			KnownTileMemory.RememberedObject remembered = existingChunk == null ? null : existingChunk.get(identity);
			if (remembered != null && objectColorRefreshAttempted.contains(identity)) {
				continue;
			}
			ObjectComposition definition = client.getObjectDefinition(id);
			if (definition == null) {
				continue;
			}
			if (!isStructureName(definition.getName())) {
				continue;
			}
			storeObject(
				id,
				1,
				worldX,
				worldY,
				location.getPlane(),
				0,
				0,
				rotation,
				sizeX,
				sizeY,
				gameObject.getZ(),
				gameObject.getRenderable(),
				null,
				updates,
				newlyCapturedObjects
			);
		}
	}

	/**
	 * Determines whether an object name describes a wall or building-like structure.
	 */
	private static boolean isStructureName(String name) {
		if (name == null) {
			return false;
		}
		// Locale.ROOT keeps the lowercasing the same under every default locale. The checks below
		// match the words anywhere in the name.
		String lower = name.toLowerCase(Locale.ROOT);
		return lower.contains("wall")
			|| lower.contains("house")
			|| lower.contains("building")
			|| lower.contains("rampart")
			|| lower.contains("battlement")
			|| lower.contains("parapet");
	}

	/**
	 * Builds a remembered object and writes it into a chunk copy in updates. It returns early if
	 * the object is already inspected, would lose color or geometry, or is unchanged.
	 */
	private void storeObject(
		int id,
		int kind,
		int worldX,
		int worldY,
		int plane,
		int orientationA,
		int orientationB,
		int rotation,
		int sizeX,
		int sizeY,
		int baseHeight,
		Renderable firstRenderable,
		Renderable secondRenderable,
		Map<Integer, KnownTileMemory.ObjectChunkData> updates,
		List<WorldPoint> newlyCapturedObjects
	) {
		// Coordinates that fail this check are dropped before any chunk key is derived.
		if (!KnownTileMemory.isSupportedWorldCoordinates(worldX, worldY, plane)) {
			return;
		}
		int chunkKey = KnownTileMemory.chunkKeyForWorld(worldX, worldY, plane);
		long identity = KnownTileMemory.RememberedObject.identity(kind, id, worldX, worldY);
		KnownTileMemory.ObjectChunkData existingChunk = updates.get(chunkKey);
		if (existingChunk == null) {
			existingChunk = objectChunks.get(chunkKey);
		}
		KnownTileMemory.RememberedObject existing = existingChunk == null ? null : existingChunk.get(identity);
		if (existing != null && objectColorRefreshAttempted.contains(identity)) {
			return;
		}

		// Takes the taller renderable. Zero or negative falls back to 160, then the value is
		// clamped to 64..512, so 40 becomes 64 and 900 becomes 512.
		int height = Math.max(renderableHeight(firstRenderable), renderableHeight(secondRenderable));
		if (height <= 0) {
			height = 160;
		}
		height = Math.max(64, Math.min(512, height));
		Model firstModel = firstRenderable == null ? null : firstRenderable.getModel();
		Model secondModel = secondRenderable == null ? null : secondRenderable.getModel();
		int firstColor = colorizer.renderableColor(firstRenderable, firstModel);
		int secondColor = colorizer.renderableColor(secondRenderable, secondModel);
		// Here colored means a model was available on either side, not that a color was found.
		boolean colored = hasModel(firstRenderable, firstModel) || hasModel(secondRenderable, secondModel);
		// Negative colorizer results are treated as no color. Two colors are averaged, one is used
		// alone, and none gives the fixed fallback.
		int colorRgb = firstColor >= 0 && secondColor >= 0
			? KnownTileColorizer.averageRgb(firstColor, secondColor)
			: firstColor >= 0 ? firstColor : secondColor >= 0 ? secondColor : 0x77766B;
		// Both renderables share a 64-face budget at 9 shorts per face. If the first yields 40
		// faces (360 shorts), the second may add at most 24.
		short[] detailedVertices = sampleVertices(firstRenderable, firstModel, 64);
		int remainingFaces = 64
			- (detailedVertices == null ? 0 : detailedVertices.length / 9);
		if (remainingFaces > 0) {
			short[] secondVertices = sampleVertices(secondRenderable, secondModel, remainingFaces);
			if (secondVertices != null) {
				if (detailedVertices == null) {
					detailedVertices = secondVertices;
				} else {
					// The second sample is appended after the first.
					detailedVertices = Arrays.copyOf(detailedVertices, detailedVertices.length + secondVertices.length);
					System.arraycopy(
						secondVertices,
						0,
						detailedVertices,
						detailedVertices.length - secondVertices.length,
						secondVertices.length
					);
				}
			}
		}

		KnownTileMemory.RememberedObject incoming = new KnownTileMemory.RememberedObject(
			id,
			kind,
			worldX,
			worldY,
			orientationA & 0xff,
			orientationB & 0xff,
			rotation & 3,
			Math.max(1, Math.min(32, sizeX)),
			Math.max(1, Math.min(32, sizeY)),
			baseHeight,
			height,
			KnownTileMemory.rgb565(colorRgb),
			detailedVertices
		);
		// A stored object is not overwritten by one built without a model, which would carry only
		// the fallback color.
		if (existing != null && !colored) {
			return;
		}
		// Geometry already stored is kept rather than replaced by none.
		if (existing != null && existing.detailedVertices != null && detailedVertices == null) {
			return;
		}
		if (colored) {
			// Remember that this object's model has already been inspected.
			objectColorRefreshAttempted.add(identity);
		}
		// An unchanged object needs no write, so no chunk copy is made for it.
		if (existing != null
			&& existing.color == incoming.color
			&& existing.baseHeight == incoming.baseHeight
			&& existing.height == incoming.height
			&& Arrays.equals(existing.detailedVertices, incoming.detailedVertices)) {
			return;
		}

		// Copy-on-write: the first change to a chunk copies the committed chunk into updates, and
		// later changes in the same batch reuse that copy.
		KnownTileMemory.ObjectChunkData chunk = updates.computeIfAbsent(chunkKey, ignored -> {
			KnownTileMemory.ObjectChunkData current = objectChunks.get(chunkKey);
			return current == null ? new KnownTileMemory.ObjectChunkData() : current.copy();
		});
		chunk.put(incoming);
		// Only objects not found in updates or objectChunks are reported as newly captured.
		if (existing == null) {
			newlyCapturedObjects.add(new WorldPoint(worldX, worldY, plane));
		}
	}

	/** Samples evenly spaced triangles of a model without retaining the complete mesh. */
	private static short[] sampleVertices(Renderable renderable, Model model, int maxFaces) {
		// The explicit model wins. Otherwise the renderable itself is used when it is a Model or
		// ModelData, which is the same test hasModel applies.
		Mesh<?> mesh = model;
		if (mesh == null && renderable instanceof Model) {
			mesh = (Model) renderable;
		} else if (mesh == null && renderable instanceof ModelData) {
			mesh = (ModelData) renderable;
		}
		if (mesh == null || maxFaces <= 0) {
			return null;
		}
		float[] vertexX = mesh.getVerticesX();
		float[] vertexY = mesh.getVerticesY();
		float[] vertexZ = mesh.getVerticesZ();
		int[] index1 = mesh.getFaceIndices1();
		int[] index2 = mesh.getFaceIndices2();
		int[] index3 = mesh.getFaceIndices3();
		int faceCount = mesh.getFaceCount();
		if (vertexX == null || vertexY == null || vertexZ == null
			|| index1 == null || index2 == null || index3 == null || faceCount <= 0) {
			return null;
		}
		// Any non-finite Y rejects the whole mesh. A flat mesh (zero Y range) also returns null
		// because the height cannot be normalized.
		float minY = Float.POSITIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		for (float y : vertexY) {
			if (!Float.isFinite(y)) {
				return null;
			}
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		float yRange = maxY - minY;
		if (yRange <= 0f) {
			return null;
		}
		// The top is taken to be whichever Y extreme is farther from zero. For example, minY -200
		// and maxY 10 puts the top on the negative side.
		boolean negativeYIsTop = Math.abs(minY) >= Math.abs(maxY);
		int selectedFaces = Math.min(faceCount, maxFaces);
		short[] samples = new short[maxFaces * 9];
		int count = 0;
		for (int i = 0; i < selectedFaces && count < maxFaces; i++) {
			// Faces are spread evenly from first to last. With 10 faces and 4 selected, i*9/3
			// picks faces 0, 3, 6 and 9.
			int face = selectedFaces == 1 ? 0 : (i * (faceCount - 1)) / (selectedFaces - 1);
			if (face >= index1.length || face >= index2.length || face >= index3.length) {
				break;
			}
			int[] indices = new int[] { index1[face], index2[face], index3[face] };
			boolean valid = true;
			for (int index : indices) {
				// Y is not range-checked here because it is normalized below. X and Z must fit in
				// a short because they are stored rounded.
				valid &= index >= 0 && index < vertexX.length && index < vertexY.length
					&& index < vertexZ.length && Float.isFinite(vertexX[index])
					&& Float.isFinite(vertexY[index]) && Float.isFinite(vertexZ[index])
					&& vertexX[index] >= Short.MIN_VALUE && vertexX[index] <= Short.MAX_VALUE
					&& vertexZ[index] >= Short.MIN_VALUE && vertexZ[index] <= Short.MAX_VALUE;
			}
			if (!valid) {
				continue;
			}
			short[] vertex = new short[9];
			for (int j = 0; j < 3; j++) {
				int index = indices[j];
				float topFraction = negativeYIsTop
					? (maxY - vertexY[index]) / yRange
					: (vertexY[index] - minY) / yRange;
				vertex[j * 3] = (short) Math.round(vertexX[index]);
				// Height becomes a fraction of the Y range measured from the top, clamped to 0..1
				// and scaled to 0..128.
				vertex[j * 3 + 1] = (short) Math.round(Math.max(0f, Math.min(1f, topFraction)) * 128.0F);
				vertex[j * 3 + 2] = (short) Math.round(vertexZ[index]);
			}
			// Rejected faces are not replaced, so fewer than maxFaces may be returned.
			if (!isDegenerate(vertex)) {
				System.arraycopy(vertex, 0, samples, count * 9, vertex.length);
				count++;
			}
		}
		// The result is trimmed to the faces kept, or null when none survived.
		return count == 0 ? null : Arrays.copyOf(samples, count * 9);
	}

	private static boolean isDegenerate(short[] vertex) {
		// Computes the squared length of the triangle's cross product. The coordinates are
		// integers, so below 0.01 means exactly zero area, as with collinear or repeated points.
		double ux = vertex[3] - vertex[0];
		double uy = vertex[4] - vertex[1];
		double uz = vertex[5] - vertex[2];
		double vx = vertex[6] - vertex[0];
		double vy = vertex[7] - vertex[1];
		double vz = vertex[8] - vertex[2];
		double cx = uy * vz - uz * vy;
		double cy = uz * vx - ux * vz;
		double cz = ux * vy - uy * vx;
		return cx * cx + cy * cy + cz * cz < 0.01d;
	}

	private static int renderableHeight(Renderable renderable) {
		// A missing renderable counts as height 0, which leads to the 160 fallback if both are
		// missing.
		return renderable == null ? 0 : renderable.getModelHeight();
	}

	private static boolean hasModel(Renderable renderable, Model model) {
		return model != null || renderable instanceof Model || renderable instanceof ModelData;
	}
}
