/*
 * Builds four 30x30 16-bit planes at levels 100 to 400, each with five spots of 4000, and checks
 * that Background.getBackground with a window of 9 keeps the two slices and two frames and stays
 * within 10 of each plane's level.
 */
package fntd.background;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import org.junit.Test;

public class BackgroundTest {

	@Test
	public void backgroundIsTheLevelOfEachPlaneDespiteSpots() {
		ImageStack stack = new ImageStack(30, 30);
		for (int level : new int[] {100, 200, 300, 400}) {
			ShortProcessor sp = new ShortProcessor(30, 30);
			sp.set(level);
			for (int i = 0; i < 5; i++)
				sp.set(4 + 5 * i, 3 + 6 * i, 4000);
			stack.addSlice(sp);
		}
		ImagePlus imp = new ImagePlus("fntd", stack);
		imp.setDimensions(1, 2, 2);
		imp.setOpenAsHyperStack(true);

		ImagePlus bkg = new Background().getBackground(imp, 9);
		assertEquals(2, bkg.getNSlices());
		assertEquals(2, bkg.getNFrames());
		for (int i = 1; i <= 4; i++)
			for (int[] p : new int[][] {{0, 0}, {14, 15}, {29, 29}})
				assertEquals(100 * i, bkg.getStack().getProcessor(i).getf(p[0], p[1]), 10);
	}
}
