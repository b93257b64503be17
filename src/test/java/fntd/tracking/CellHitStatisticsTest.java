package fntd.tracking;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CellHitStatisticsTest {

	@Test
	public void tracksThroughNucleusGivePathAndCrossings() throws Exception {
		// 40 x 30 x 12 labels, nucleus 1 at x 10-19, y 5-14, z 3-8; first slice empty
		ImageStack stack = new ImageStack(40, 30);
		for (int z = 0; z < 12; z++) {
			ShortProcessor ip = new ShortProcessor(40, 30);
			if (z >= 3 && z <= 8) {
				ip.setValue(1);
				ip.setRoi(10, 5, 10, 10);
				ip.fill();
			}
			stack.addSlice(ip);
		}
		ImagePlus cells = new ImagePlus("cells", stack);
		double[] track = {0, 0, 15, 10};
		double[] unit = {1, 1, 1}, flat = {0, 0, 0};

		CellHitStatistics one = FNTDtracks.CalculateHitStatistics(new FNTDtracks(), cells, new double[][]{track}, unit, flat, flat, 1, 1, true);
		assertArrayEquals(new double[]{6, 1}, CellHitStatistics.getNucleiStatistics(one)[1], 1e-9);
		assertEquals(1, CellHitStatistics.getDrawedStack(one).getStack().getProcessor(1).get(15, 10));
		assertEquals(0, cells.getStack().getProcessor(1).get(15, 10));

		CellHitStatistics two = FNTDtracks.CalculateHitStatistics(new FNTDtracks(), cells, new double[][]{track, track}, unit, flat, flat, 1, 1, true);
		assertArrayEquals(new double[]{12, 2}, CellHitStatistics.getNucleiStatistics(two)[1], 1e-9);
	}
}
