/*
 * Checks how FNTDtracks.CalculateHitStatistics scores tracks against a labelled nucleus stack.
 * cells builds a 10x10 pixel nucleus over chosen slices, and nucleus1 runs the statistics and
 * takes that nucleus's row. The assertions read its two values as the path length inside the
 * nucleus and the number of crossing tracks. Cases cover repeated tracks, a label channel other
 * than the first, non-cubic voxels, a slanted track and a nucleus reaching the last slice.
 */
package fntd.tracking;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CellHitStatisticsTest {

	/**
	 * The track is drawn at pixel (15,10), inside the nucleus's x 10-19 and y 5-14.
	 */
	static final double[] track = {0, 0, 15, 10}, unit = {1, 1, 1}, flat = {0, 0, 0};

	/** 40 x 30 x 12 labels, nucleus 1 at x 10-19, y 5-14, z z0-z1 */
	static ImagePlus cells(int z0, int z1) {
		ImageStack stack = new ImageStack(40, 30);
		for (int z = 0; z < 12; z++) {
			ShortProcessor ip = new ShortProcessor(40, 30);
			if (z >= z0 && z <= z1) {
				ip.setValue(1);
				ip.setRoi(10, 5, 10, 10);
				ip.fill();
			}
			stack.addSlice(ip);
		}
		return new ImagePlus("cells", stack);
	}

	static double[] nucleus1(ImagePlus cells, double[][] tracks, double[] voxel) throws Exception {
		// Takes row 1 of the statistics for the nucleus labelled 1, reading labels from channel 1.
		return CellHitStatistics.getNucleiStatistics(FNTDtracks.CalculateHitStatistics(new FNTDtracks(), cells, tracks, voxel, flat, flat, 1, 1, false))[1];
	}

	@Test
	public void tracksThroughNucleusGivePathAndCrossings() throws Exception {
		ImagePlus cells = cells(3, 8);
		CellHitStatistics one = FNTDtracks.CalculateHitStatistics(new FNTDtracks(), cells, new double[][]{track}, unit, flat, flat, 1, 1, true);
		// The nucleus spans slices 3 to 8, six slices of unit depth, so the straight track gives a
		// path of 6 and one crossing.
		assertArrayEquals(new double[]{6, 1}, CellHitStatistics.getNucleiStatistics(one)[1], 1e-9);
		assertEquals(1, CellHitStatistics.getDrawedStack(one).getStack().getProcessor(1).get(15, 10));
		// The track is drawn into a separate stack; the labels of slice 1 stay 0 at (15,10).
		assertEquals(0, cells.getStack().getProcessor(1).get(15, 10));

		// Statistics add up over tracks: two copies of the track give twice the path and two
		// crossings.
		assertArrayEquals(new double[]{12, 2}, nucleus1(cells, new double[][]{track, track}, unit), 1e-9);

		// the nucleus in the second channel only
		ImageStack two = new ImageStack(40, 30);
		for (int z = 1; z <= 12; z++) {
			two.addSlice(new ShortProcessor(40, 30));
			two.addSlice(cells.getStack().getProcessor(z));
		}
		ImagePlus channels = new ImagePlus("cells", two);
		channels.setDimensions(2, 12, 1);
		CellHitStatistics second = FNTDtracks.CalculateHitStatistics(new FNTDtracks(), channels, new double[][]{track}, unit, flat, flat, 2, 1, true);
		assertArrayEquals(new double[]{6, 1}, CellHitStatistics.getNucleiStatistics(second)[1], 1e-9);
		// Plane 2 is channel 2 of slice 1, where the track is drawn.
		assertEquals(1, CellHitStatistics.getDrawedStack(second).getStack().getProcessor(2).get(15, 10));
	}

	@Test
	public void physicalVoxelSizesAndTracksEndingInANucleus() throws Exception {
		// A voxel depth of 2 doubles the path through six slices to 12. In the slanted case, 6
		// voxels of 3 across and 6 slices of 1 give sqrt(18² + 6²) = sqrt(360).
		assertArrayEquals(new double[]{12, 1}, nucleus1(cells(3, 8), new double[][]{track}, new double[]{1, 1, 2}), 1e-9);
		// a slanted track at voxel size {3, 3, 1}, from voxel (8, 10, 0) to (20, 10, 12): 6 voxels aside over 6 slices inside
		assertArrayEquals(new double[]{Math.sqrt(360), 1}, nucleus1(cells(3, 8), new double[][]{{3, 0, 24, 30}}, new double[]{3, 3, 1}), 1e-9);
		// A nucleus in slices 6 to 11 reaches the last slice, where the track ends, and still
		// yields a path of 6 and one crossing.
		assertArrayEquals(new double[]{6, 1}, nucleus1(cells(6, 11), new double[][]{track}, unit), 1e-9);
	}
}
