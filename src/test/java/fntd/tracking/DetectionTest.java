/*
 * Checks spot detection in FNTDtracks on synthetic Gaussian spots. stack draws spots into dark
 * slices, and both the intensity-threshold constructor and the classifier constructor detect them.
 * toArray is read as rows: row 0 is the slice, and rows 4 and 5 are the x and y positions. Further
 * cases cover the threshold and score cut-off, removal of repeated spots in FNTDMyFrame, and reuse
 * of a saved classification image in place of the classifier.
 */
package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.process.StackConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.trees.J48;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.SerializationHelper;

public class DetectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 40x40 slices, dark, with spots given as slice, x, y, peak (Gaussians of sigma 1.5) */
	private static ImagePlus stack(boolean shorts, int slices, double... s) {
		ImageStack st = new ImageStack(40, 40);
		for (int k = 1; k <= slices; k++) {
			ImageProcessor ip = shorts ? new ShortProcessor(40, 40) : new FloatProcessor(40, 40);
			// Spots are summed into the plane, so overlapping spots add; the s[n] == k test in the
			// x loop's condition skips spots of other slices. The 4.5 in the exponent is 2σ² for σ
			// = 1.5.
			for (int n = 0; n < s.length; n += 4)
				for (int x = 0; x < 40 && s[n] == k; x++)
					for (int y = 0; y < 40; y++)
						ip.putPixelValue(x, y, ip.getPixelValue(x, y) + s[n + 3]
								* Math.exp(-((x - s[n + 1]) * (x - s[n + 1]) + (y - s[n + 2]) * (y - s[n + 2])) / 4.5));
			st.addSlice(ip);
		}
		ImagePlus imp = new ImagePlus("t", st);
		imp.setDimensions(1, slices, 1);
		return imp;
	}

	@Test
	public void findsSpotsAtTheirCentres() throws Exception {
		// Three spots, two in slice 1 and one in slice 2, come out slice by slice and, within a
		// slice, in raster order, so (10,12) precedes (28,25).
		double[][] a = new FNTDtracks(stack(false, 2, 1, 10, 12, 100, 1, 28, 25, 80, 2, 20, 30, 90), 3, 0, 1, 0).toArray();
		assertArrayEquals(new double[] {1, 1, 2}, a[0], 0);
		assertArrayEquals(new double[] {10, 28, 20}, a[4], 1e-3);
		assertArrayEquals(new double[] {12, 25, 30}, a[5], 1e-3);
	}

	@Test
	public void thresholdsKeepTheBrightSpot() throws Exception {
		// peaks 128 and 64 on a background of 10
		ImagePlus imp = stack(false, 1, 1, 10, 10, 118, 1, 30, 30, 54);
		// The background of 10 is added after drawing, making the peaks 128 and 64.
		imp.getProcessor().add(10);
		// A threshold of 75 keeps only the 128 peak; 64, equal to the lower peak, keeps both, as
		// does 0.
		assertArrayEquals(new double[] {10}, new FNTDtracks(imp, 3, 0, 1, 75).toArray()[4], 1e-3);
		assertArrayEquals(new double[] {10, 30}, new FNTDtracks(imp, 3, 0, 1, 64).toArray()[4], 1e-3);
		assertArrayEquals(new double[] {10, 30}, new FNTDtracks(imp, 3, 0, 1, 0).toArray()[4], 1e-3);
	}

	@Test
	public void cutOffDropsTheSpotUnlikeTheOthers() throws Exception {
		// a dozen like spots and, beside them, a blob far larger and brighter made of five spots
		double[] s = new double[68];
		for (int n = 0; n < 12; n++)
			System.arraycopy(new double[] {1, 5 + 9 * (n % 4), 5 + 9 * (n / 4), 50}, 0, s, 4 * n, 4);
		// Five bright spots 2 pixels apart around (20,33) merge into one blob below the grid.
		System.arraycopy(new double[] {1, 20, 33, 200, 1, 18, 33, 200, 1, 22, 33, 200, 1, 20, 31, 200, 1, 20, 35, 200}, 0, s, 48, 20);
		ImagePlus imp = stack(false, 1, s);
		// With cut-off 0 all 13 spots are kept, the blob counting as one.
		assertEquals(13, new FNTDtracks(imp, 3, 0, 1, 10).toArray()[5].length);
		// Cut-off 3 drops the blob, the spot unlike the rest in size and brightness; the twelve
		// left all have y below 30.
		double[] y = new FNTDtracks(imp, 3, 3.0, 1, 10).toArray()[5];
		assertEquals(12, y.length);
		for (double v : y)
			assertTrue(v < 30);
	}

	@Test
	public void removesDoubleSpots() {
		Vector<FNTDParticle> v = new Vector<FNTDParticle>();
		// Four spots at x 5, 5, 5 and 9, all at y 5.
		for (double x : new double[] {5, 5, 5, 9})
			v.add(new FNTDParticle(0, x, 5, 0, 0, 1, 0, 0, 0, 0, 1));
		// Spot 2 moves to frame 2, so it differs from spots 0 and 1 only by frame.
		v.get(2).setFrame(2);
		FNTDMyFrame f = new FNTDMyFrame(v, 1);
		f.removeDoubleFNTDParticles();
		// Of the identical pair, the first is removed and the later one kept; spot 2, at the same
		// place in another frame, stays, and the order is kept.
		assertEquals(Arrays.asList(v.get(1), v.get(2), v.get(3)), f.getFNTDParticles());
		// getParticles gives the same list, and the count field follows the removal.
		assertEquals(f.getFNTDParticles(), f.getParticles());
		assertEquals(3, f.FNTDparticles_number);
		// A frame built from another keeps its spots' order and values: the third spot is still at
		// x 9 and the second still in frame 2.
		Vector<FNTDParticle> g = new FNTDMyFrame(f, 0).getFNTDParticles();
		assertEquals(9, g.get(2).x, 0);
		assertEquals(2, g.get(1).getFrame());
	}

	@Test
	public void classifierFindsSpotsAndReusesItsImage() throws Exception {
		ArrayList<Attribute> at = new ArrayList<Attribute>();
		at.add(new Attribute("intensity"));
		at.add(new Attribute("class", Arrays.asList("background", "spot")));
		Instances data = new Instances("pixels", at, 0);
		data.setClassIndex(1);
		// Training pixels run from 0 to 100 in steps of 5 and are marked spot from 30 up, so the
		// tree separates the training intensities below 30 from those at or above.
		for (int i = 0; i <= 100; i += 5)
			data.add(new DenseInstance(1, new double[] {i, i < 30 ? 0 : 1}));
		J48 j48 = new J48();
		j48.buildClassifier(data);
		String model = tmp.newFile("spots.model").getPath();
		// The model and an empty copy of the training header are written together; the header is
		// read back as the second object to build the pixel instances.
		SerializationHelper.writeAll(model, new Object[] {j48, new Instances(data, 0)});
		File saved = new File(tmp.getRoot(), "classified.tif");
		// A 16-bit stack with three spots of peak 200, at the same places as in the first test.
		ImagePlus imp = stack(true, 2, 1, 10, 12, 200, 1, 28, 25, 200, 2, 20, 30, 200);
		double[][] a = new FNTDtracks(imp, model, saved.getPath(), false, 3).toArray();
		assertArrayEquals(new double[] {1, 1, 2}, a[0], 0);
		// With tolerance 0 the centres must be exact; each drawn Gaussian is symmetric about a
		// whole pixel.
		assertArrayEquals(new double[] {10, 28, 20}, a[4], 0);
		assertArrayEquals(new double[] {12, 25, 30}, a[5], 0);
		// The classification image is written to the given path. The next call names a model file
		// that does not exist and still gives the same array, because the saved image is used.
		assertTrue(saved.exists());
		// the saved classification is used again, the classifier is not read
		assertArrayEquals(a, new FNTDtracks(imp, "none.model", saved.getPath(), false, 3).toArray());
		// a 32-bit copy gives the same spots and moments
		ImagePlus floats = imp.duplicate();
		// Converting a copy to 32 bits must change neither the spots nor their values.
		new StackConverter(floats).convertToGray32();
		assertArrayEquals(a, new FNTDtracks(floats, model, saved.getPath(), true, 3).toArray());
		// a brighter pixel right of the spot's centre: the centre moves back left, in steps from the centre reached
		ImagePlus spiked = stack(true, 1, 1, 28, 25, 200);
		// The spiked pixel at (30,25), two pixels right of the centre at (28,25), is brighter than
		// the peak of 200, yet the expected x is still exactly 28.
		spiked.getProcessor().set(30, 25, 250);
		assertArrayEquals(new double[] {28}, new FNTDtracks(spiked, model, saved.getPath(), true, 3).toArray()[4], 0);
	}
}
