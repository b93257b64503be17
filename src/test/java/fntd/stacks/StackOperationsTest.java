/*
 * Checks the plane rearrangements of StackOperations on tiny float stacks whose pixel values name
 * their source plane. planes builds the input, at reads one pixel through every plane, and each
 * assertion traces a value back to the plane it came from. Tiling is checked together with
 * untiling of a selected plane. Joining, per-plane file export into a temporary folder, and
 * per-plane means and normalisation are checked as well.
 */
package fntd.stacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fntd.io.OpenImage;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StackOperationsTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so the written
	 * files do not outlive the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** n slices of 2x2 pixels; slice i holds 5i at (0,0) and i elsewhere, mean 2i. */
	static ImagePlus planes(int n) {
		ImageStack stack = new ImageStack(2, 2);
		for (int i = 1; i <= n; i++) {
			FloatProcessor fp = new FloatProcessor(2, 2);
			fp.set(i);
			// Runs after set so that only (0,0) holds 5i; with the other three pixels at i, the
			// mean is (5i + 3i) / 4 = 2i.
			fp.setf(0, 0, 5 * i);
			stack.addSlice(fp);
		}
		return new ImagePlus("p", stack);
	}

	static float[] at(ImagePlus imp, int x, int y) {
		float[] v = new float[imp.getStackSize()];
		// Stack positions are 1-based, hence i + 1; the array comes out in stack order.
		for (int i = 0; i < v.length; i++)
			v[i] = imp.getStack().getProcessor(i + 1).getf(x, y);
		return v;
	}

	@Test
	public void tilesUntilesAndJoins() {
		// Each 4x4 result plane is a 2x2 grid of tiles filled in raster order. Pixel (2,0) is the
		// top-left pixel, worth 5i, of the top-right tile, which holds input slices 3 and 4. Pixel
		// (3,3) lies in the bottom-right tile, which holds slices 7 and 8.
		ImagePlus tiled = StackOperations.tileZXYTC(2, 2, 2, 1, 1, planes(8));
		// slice z of the result holds the tiles of slices z, z+2, z+4 and z+6
		assertArrayEquals(new float[] {15, 20}, at(tiled, 2, 0), 0);
		assertArrayEquals(new float[] {7, 8}, at(tiled, 3, 3), 0);
		// The untiled result is the four tiles of the selected plane, so selecting plane 2 yields
		// input slices 2, 4, 6 and 8, read at (1,1), where the pixel equals i.
		tiled.setSlice(2);
		assertArrayEquals(new float[] {2, 4, 6, 8}, at(StackOperations.untile(2, 2, 2, 2, tiled), 1, 1), 0);

		ImagePlus hyper = planes(16);
		hyper.setDimensions(1, 8, 2);
		// With 8 slices per frame and four tiles per grid, each frame gives two grid planes, so
		// pixel (2,0) reads 5i of slices 2, 6, 10 and 14.
		tiled = StackOperations.tileXYZ(2, 2, hyper);
		assertEquals(2, tiled.getNSlices());
		assertEquals(2, tiled.getNFrames());
		// the grids are filled row by row: slices 1 to 4, 5 to 8, then frame 2's
		assertArrayEquals(new float[] {10, 30, 50, 70}, at(tiled, 2, 0), 0);
		tiled.setSlice(2);
		// Plane 2 of the tiled image holds slices 5 to 8 of frame 1, so untiling it gives the 5i
		// values 25 to 40 at (0,0).
		assertArrayEquals(new float[] {25, 30, 35, 40}, at(StackOperations.untile(2, 2, 2, 2, tiled), 0, 0), 0);

		// Planes are appended in array order: 1 and 2 from the first image, then 1 from the
		// second.
		ImagePlus joined = StackOperations.imagesToStack(new ImagePlus[] {planes(2), planes(1)});
		assertArrayEquals(new float[] {1, 2, 1}, at(joined, 1, 1), 0);
		// Images of different sizes, 2x2 and 3x2, are not joined and give null.
		assertNull(StackOperations.imagesToStack(new ImagePlus[] {planes(1), new ImagePlus("w", new FloatProcessor(3, 2))}));
	}

	@Test
	public void stackToImageFilesWritesEveryPlane() throws Exception {
		ImagePlus imp = planes(12);
		imp.setDimensions(2, 3, 2);
		String dir = tmp.getRoot().getPath();
		String[] names = new StackOperations().stackToImageFiles(imp, dir, "p");
		assertEquals(12, names.length);
		int n = 0;
		for (int c = 1; c <= 2; c++)
			for (int t = 1; t <= 2; t++)
				for (int z = 1; z <= 3; z++) {
					// Names run channel, then frame, then slice, unlike the stack, where the
					// channel varies fastest; for example the seventh name, p_c002_f001_s001.tif,
					// holds stack plane 2.
					assertEquals(String.format("p_c%03d_f%03d_s%03d.tif", c, t, z), names[n]);
					ImagePlus file = OpenImage.open(dir + File.separator + names[n++]);
					// Pixel (1,1) of plane i is i, so the value read from each file must equal the
					// stack index of its channel, slice and frame.
					assertEquals(imp.getStackIndex(c, z, t), file.getProcessor().getf(1, 1), 0);
				}
	}

	@Test
	public void sliceMeansAndNormalisation() {
		ImagePlus imp = planes(8);
		imp.setDimensions(2, 2, 2);
		// Means are indexed [slice][frame][channel], 0-based; for example means[1][0][1] is the
		// plane at stack index 4, with mean 8.
		double[][][] means = StackOperations.sliceWiseMean(imp);
		for (int z = 0; z < 2; z++)
			for (int t = 0; t < 2; t++)
				for (int c = 0; c < 2; c++)
					assertEquals(2 * imp.getStackIndex(c + 1, z + 1, t + 1), means[z][t][c], 1e-6);

		ImagePlus norm = StackOperations.sliceWiseNormalization(planes(3));
		// Each plane is divided by its own mean 2i: (0,0) gives 5i / 2i = 2.5 and the other pixels
		// give i / 2i = 0.5, in all three planes.
		assertArrayEquals(new float[] {2.5f, 2.5f, 2.5f}, at(norm, 0, 0), 1e-6f);
		assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, at(norm, 1, 1), 1e-6f);
	}
}
