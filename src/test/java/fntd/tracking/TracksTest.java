/*
 * Checks linking and track handling in FNTDtracks on spots given as rows of slice, frame, channel,
 * x and y. add lays out straight tracks, spots turns rows into an unlinked FNTDtracks, and link
 * runs the static linker with fixed settings. ids reads back the track numbers of the spots on one
 * side of x = 30. toArray is read with row 3 as the track number, 0 for spots in no track, and row
 * 4 as x. Further tests cover length and id filters, expansion of tracks to the stack ends,
 * per-plane measurements, array round trips and masks.
 */
package fntd.tracking;

import static org.junit.Assert.*;

import fntd.FNTDexception;
import fntd.access.AccessImage;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TracksTest {

	/** spots {slice, frame, channel, x, y} of a straight track in slices s0..s1, at (x0, y0) in slice 1 */
	static void add(List<double[]> l, int s0, int s1, double x0, double y0, double dx, double dy) {
		// Spot s lies at (x0 + dx(s - 1), y0 + dy(s - 1)), so the position in slice 1 is (x0, y0)
		// even when the track starts later.
		for (int s = s0; s <= s1; s++) l.add(new double[] {s, 1, 1, x0 + dx * (s - 1), y0 + dy * (s - 1)});
	}

	static FNTDtracks spots(List<double[]> l) throws FNTDexception {
		int n = l.size();
		int[] s = new int[n], f = new int[n], c = new int[n];
		double[] x = new double[n], y = new double[n];
		for (int i = 0; i < n; i++) {
			double[] r = l.get(i);
			s[i] = (int) r[0]; f[i] = (int) r[1]; c[i] = (int) r[2]; x[i] = r[3]; y[i] = r[4];
		}
		// The fourth int array, all 0, is the track number, so every spot starts unlinked.
		return new FNTDtracks(s, f, c, new int[n], x, y, new double[n], new double[n]);
	}

	/** track numbers of the spots left (x < 30) or right of the middle */
	static Set<Double> ids(FNTDtracks ft, boolean left) {
		double[][] a = ft.toArray();
		Set<Double> ids = new HashSet<Double>();
		// The comparison binds before ==, so a spot counts where (x < 30) equals left.
		for (int i = 0; i < a[0].length; i++) if (a[4][i] < 30 == left) ids.add(a[3][i]);
		return ids;
	}

	static FNTDtracks link(List<double[]> l, boolean relink) throws FNTDexception {
		return link(spots(l), relink);
	}

	static FNTDtracks link(FNTDtracks ft, boolean relink) throws FNTDexception {
		// One fixed set of linking settings serves every test; relink chooses whether tracks
		// broken by a missed spot are rejoined, as the gap test shows.
		return FNTDtracks.linkParticles(ft, 1, 5, 3, 1, 1, 1, 1, 30, 3, relink, 1.5, 1.5);
	}

	/** two tracks in slices 1..7, the left one missing slice 4 if gap */
	static List<double[]> twoTracks(boolean gap) {
		List<double[]> l = new ArrayList<double[]>();
		// The left track starts at (10,10) stepping (2,1) and reaches (22,16) in slice 7. The
		// right track starts at (50,10) stepping (-1,2) and reaches (44,22). Neither crosses x =
		// 30.
		add(l, 1, gap ? 3 : 7, 10, 10, 2, 1);
		// With a gap, slice 4 of the left track is missing, leaving pieces in slices 1-3 and 5-7.
		if (gap) add(l, 5, 7, 10, 10, 2, 1);
		add(l, 1, 7, 50, 10, -1, 2);
		return l;
	}

	@Test
	public void linksTracksAndRelinksAcrossMissedSpot() throws Exception {
		FNTDtracks ft = spots(twoTracks(false));
		// The instance method links in place: two tracks, one number per side, the two different
		// and neither 0.
		ft.linkParticles(1, 5, 3, 1, 1, 1, 1, 30, 3, false, 1.5, 1.5);
		assertEquals(2, ft.getNTracks());
		assertEquals(1, ids(ft, true).size());
		assertEquals(1, ids(ft, false).size());
		assertNotEquals(ids(ft, true), ids(ft, false));
		assertFalse(ids(ft, true).contains(0.0));

		FNTDtracks s = spots(twoTracks(false));
		FNTDtracks lt = link(s, false);
		assertEquals(2, lt.getNTracks());
		// the static linking works on a copy
		assertEquals(Collections.singleton(0.0), ids(s, true));
		for (FNTDtracks.Trajectory t : lt.toTrajectories(0, 0)) {
			// Trajectory slices are 0-based, so slices 1 to 7 give 0 and 6.
			assertEquals(0, t.start_slice);
			assertEquals(6, t.stop_slice);
		}

		// Without relinking, the missed spot splits the left track in two, giving three tracks in
		// all; relinking joins the pieces.
		assertEquals(3, link(twoTracks(true), false).getNTracks());
		FNTDtracks rt = link(twoTracks(true), true);
		assertEquals(2, rt.getNTracks());
		assertEquals(1, ids(rt, true).size());
		assertFalse(ids(rt, true).contains(0.0));
	}

	@Test
	public void filtersTracksByLengthAndId() throws Exception {
		// The two 3-spot left pieces fall below length 4 and are dropped; the 7-spot right track
		// remains.
		FNTDtracks ft = FNTDtracks.filterTrackLength(link(twoTracks(true), false), 4);
		assertEquals(1, ft.getNTracks());
		// Spots of dropped tracks stay in the data with number 0, and the kept track is renumbered
		// 1.
		assertEquals(Collections.singleton(0.0), ids(ft, true));
		assertEquals(Collections.singleton(1.0), ids(ft, false));
		// tracks read from a table, whose track count was never set
		FNTDtracks.filterTrackLength(new FNTDtracks(new int[] {1, 2}, new int[] {1, 1}, new int[] {1, 1}, new int[] {1, 1},
				new double[] {5, 6}, new double[] {5, 6}, new double[2], new double[2]), 2);

		// left pieces are tracks 1 (slices 1-3) and 3 (slices 5-7), the right track is 2
		ft = FNTDtracks.filterTrackID(link(twoTracks(true), false), new double[] {3});
		// Only listed numbers keep their tracks, without renumbering; every other spot, including
		// the right track's, gets 0.
		assertEquals(new HashSet<Double>(Arrays.asList(0.0, 3.0)), ids(ft, true));
		assertEquals(Collections.singleton(0.0), ids(ft, false));
	}

	@Test
	public void expandsTracksToStackEnds() throws Exception {
		ImageStack is = new ImageStack(64, 64);
		// Each slice holds a cross at the track position: centre 100 and four neighbours of 50,
		// summing to 300.
		for (int s = 1; s <= 7; s++) {
			FloatProcessor ip = new FloatProcessor(64, 64);
			int x = 10 + 2 * (s - 1), y = 10 + (s - 1);
			ip.setf(x, y, 100);
			ip.setf(x - 1, y, 50); ip.setf(x + 1, y, 50); ip.setf(x, y - 1, 50); ip.setf(x, y + 1, 50);
			is.addSlice(ip);
		}
		List<double[]> l = new ArrayList<double[]>();
		// Spots are listed for slices 2 to 6 only, plus a lone spot at (50,50) in slice 7, far
		// from the track.
		add(l, 2, 6, 10, 10, 2, 1);
		l.add(new double[] {7, 1, 1, 50, 50});
		FNTDtracks linked = link(l, false);
		// Expansion with 3 extends the track into slices 1 and 7 from the image, making 7 spots;
		// the length filter then leaves that track alone.
		FNTDtracks ft = FNTDtracks.filterTrackLength(FNTDtracks.expandTrackLength(new ImagePlus("t", is), linked, 3), 4);
		assertEquals(1, ft.getNTracks());
		FNTDtracks.Trajectory t = ft.toTrajectories(0, 0).firstElement();
		assertEquals(0, t.start_slice);
		assertEquals(6, t.stop_slice);
		assertEquals(7, t.existing_particles.size());
		// In slice index 0 the added spot is the cross at (10,10), with m0 = 100 + 4 × 50 = 300.
		assertEquals(10, ft.getX(0, 0, 0)[0], 1e-4);
		assertEquals(10, ft.getY(0, 0, 0)[0], 1e-4);
		assertEquals(300, ft.getM0(0, 0, 0)[0], 1e-3);
		// In slice index 6 the lone spot comes first, so the added spot, at (22,16), is at index
		// 1.
		assertEquals(22, ft.getX(6, 0, 0)[1], 1e-4);
		assertEquals(16, ft.getY(6, 0, 0)[1], 1e-4);
		assertEquals(300, ft.getM0(6, 0, 0)[1], 1e-3);
	}

	@Test
	public void measuresSpotsInTheirHyperstackPlane() throws Exception {
		// Starts from four zero planes. A Gaussian of peak 100 and σ 1.5 is drawn at (10,10) in
		// channel 1 of slice 2, and channel 2 of slice 1 is set to 7 throughout.
		ImagePlus imp = AccessImage.asImagePlus("t", new double[32 * 32 * 4], 32, 32, 2, 1, 2);
		ImageStack is = imp.getStack();
		for (int u = 0; u < 32; u++)
			for (int v = 0; v < 32; v++)
				is.getProcessor(imp.getStackIndex(1, 2, 1)).setf(u, v, (float) (100 * Math.exp(-((u - 10) * (u - 10) + (v - 10) * (v - 10)) / 4.5)));
		is.getProcessor(imp.getStackIndex(2, 1, 1)).set(7);
		List<double[]> l = new ArrayList<double[]>();
		l.add(new double[] {1, 1, 1, 25, 25});
		l.add(new double[] {1, 1, 1, 27, 25});
		l.add(new double[] {2, 1, 1, 10, 10});
		double[][] res = FNTDtracks.getProperties(imp, spots(l), 9, 3, false);
		// The two spots of slice 1 sit on the empty channel-1 plane and measure 0 in rows 6 to 12;
		// the 7s of channel 2 are not read.
		for (int r = 6; r < 13; r++) {
			assertEquals(0, res[r][0], 0);
			assertEquals(0, res[r][1], 0);
		}
		assertEquals(2, res[2][2], 0);
		assertEquals(20, res[6][2], 1);
		assertEquals(100, res[7][2], 1e-3);
		assertEquals(100, res[8][2], 1e-3);
		// Row 9 is the mean of the centre, 100, and its four neighbours at distance 1, each
		// 100·e^(-1/4.5).
		assertEquals((100 + 400 * Math.exp(-1 / 4.5)) / 5, res[9][2], 1e-3);
		assertEquals(0, res[10][2], 2);
		// 2πσ² × peak, with σ² = 2.25, is the integral of the drawn Gaussian, about 1414; row 12
		// should come near σ = 1.5.
		assertEquals(2 * Math.PI * 2.25 * 100, res[11][2], 150);
		assertEquals(1.5, res[12][2], 0.2);
	}

	@Test
	public void roundTripsArraysAndRejectsBadInput() throws Exception {
		double[][] in = {{1, 2}, {1, 1}, {1, 2}, {1, 3}, {3, 4}, {5, 6}, {.5, 1}, {2, -1}, {9, 8}, {1, 2}, {3, 4}, {5, 6}, {7, 8}, {.25, .75}};
		int[][] n = new int[4][];
		for (int r = 0; r < 4; r++) n[r] = new int[] {(int) in[r][0], (int) in[r][1]};
		// The 14-array constructor returns every row unchanged through toArray, the first four as
		// ints cast to double.
		double[][] a = FNTDtracks.toArray(new FNTDtracks(n[0], n[1], n[2], n[3], in[4], in[5], in[6], in[7], in[8], in[9], in[10], in[11], in[12], in[13]));
		for (int r = 0; r < 14; r++) assertArrayEquals(in[r], a[r], 0);

		int[] e = {}, one = {1};
		double[] d = {}, d1 = {1}, d2 = {1, 2};
		try {
			// Empty arrays are refused with a message starting "No input data".
			new FNTDtracks(e, e, e, e, d, d, d, d);
			fail();
		} catch (FNTDexception ex) {
			assertTrue(ex.getMessage().startsWith("No input data"));
		}
		try {
			// y has two values where the other arrays have one, so the input is refused as a
			// length mismatch.
			new FNTDtracks(one, one, one, one, d1, d2, d1, d1);
			fail();
		} catch (FNTDexception ex) {
			assertTrue(ex.getMessage().startsWith("Input array length mismatch"));
		}
	}

	@Test
	public void masksSpotsPerFrame() throws Exception {
		ImagePlus imp = AccessImage.asImagePlus("t", new double[32 * 32 * 4], 32, 32, 2, 2, 1);
		List<double[]> l = new ArrayList<double[]>();
		l.add(new double[] {1, 1, 1, 8, 8});
		l.add(new double[] {2, 2, 1, 20, 20});
		l.add(new double[] {1, 2, 1, 8, 20});
		l.add(new double[] {1, 2, 1, 10, 20});
		// The mask has two slices and two frames, and each spot marks 255 in its own slice and
		// frame only.
		ImagePlus mask = FNTDtracks.toMask(imp, spots(l), 5, 3);
		assertEquals(2, mask.getNSlices());
		assertEquals(2, mask.getNFrames());
		// Rows hold slice, frame, x, y and the expected value. (6,8), 2 pixels from the spot at
		// (8,8), is inside; (13,8), 5 pixels away, is outside. (20,20) is set only in frame 2. In
		// slice 1 of frame 2, which holds spots at (8,20) and (10,20), the expected value at
		// (8,20) is 0.
		int[][] expect = {{1, 1, 8, 8, 255}, {1, 1, 6, 8, 255}, {1, 1, 13, 8, 0}, {2, 2, 20, 20, 255}, {2, 1, 20, 20, 0}, {1, 2, 8, 20, 0}, {1, 1, 8, 20, 0}};
		for (int[] p : expect) assertEquals(p[4], mask.getStack().getProcessor(mask.getStackIndex(1, p[0], p[1])).get(p[2], p[3]));
	}
}
