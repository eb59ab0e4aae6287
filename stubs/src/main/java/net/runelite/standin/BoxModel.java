/* Stand-in game: a box-shaped model for the structures placed with the wall and object commands. */
package net.runelite.standin;

import net.runelite.api.Model;

final class BoxModel implements Model
{
	// Two triangles a side: bottom, top, south, north, west, east. The bottom is hidden (-2).
	private static final int[][] FACES = {
		{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
		{3, 7, 6}, {3, 6, 2}, {0, 4, 7}, {0, 7, 3}, {1, 2, 6}, {1, 6, 5}
	};

	private final float[] verticesX = new float[8];
	private final float[] verticesY = new float[8];
	private final float[] verticesZ = new float[8];
	private final int[] faceIndices1 = new int[FACES.length];
	private final int[] faceIndices2 = new int[FACES.length];
	private final int[] faceIndices3 = new int[FACES.length];
	private final int[] faceColors1 = new int[FACES.length];
	private final int[] faceColors3 = new int[FACES.length];
	private final int height;

	/** Sizes in local units; heights grow negative upwards as the game's do; colour in Jagex HSL. */
	BoxModel(int sizeX, int sizeZ, int height, int hsl)
	{
		this.height = height;
		for (int i = 0; i < 8; i++)
		{
			verticesX[i] = (i == 1 || i == 2 || i == 5 || i == 6) ? sizeX / 2f : -sizeX / 2f;
			verticesZ[i] = (i == 2 || i == 3 || i == 6 || i == 7) ? sizeZ / 2f : -sizeZ / 2f;
			verticesY[i] = i < 4 ? 0 : -height;
		}
		for (int face = 0; face < FACES.length; face++)
		{
			faceIndices1[face] = FACES[face][0];
			faceIndices2[face] = FACES[face][1];
			faceIndices3[face] = FACES[face][2];
			faceColors1[face] = hsl;
			faceColors3[face] = face < 2 ? -2 : hsl;
		}
	}

	@Override
	public Model getModel()
	{
		return this;
	}

	@Override
	public int getModelHeight()
	{
		return height;
	}

	@Override
	public float[] getVerticesX()
	{
		return verticesX;
	}

	@Override
	public float[] getVerticesY()
	{
		return verticesY;
	}

	@Override
	public float[] getVerticesZ()
	{
		return verticesZ;
	}

	@Override
	public int[] getFaceIndices1()
	{
		return faceIndices1;
	}

	@Override
	public int[] getFaceIndices2()
	{
		return faceIndices2;
	}

	@Override
	public int[] getFaceIndices3()
	{
		return faceIndices3;
	}

	@Override
	public int getFaceCount()
	{
		return FACES.length;
	}

	@Override
	public int[] getFaceColors1()
	{
		return faceColors1;
	}

	@Override
	public int[] getFaceColors3()
	{
		return faceColors3;
	}
}
