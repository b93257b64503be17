/*
 * Shows a two-channel, three-slice stack with tracks through DisplayImage.show, then drives a
 * slider, the canvas's mouse wheel and a key release on the AWT event thread, checking each time
 * that the overlay's first spot is the one of the plane shown. A second test checks that
 * flattenImage gives an RGB stack with the spot drawn only in its own plane.
 */
package fntd.access;

import static org.junit.Assert.assertEquals;

import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ScrollbarWithLabel;
import ij.process.ByteProcessor;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.Test;

public class DisplayImageTest {

	static ImagePlus stack(int nChannels, int nSlices, int nFrames) {
		ImageStack stack = new ImageStack(60, 60);
		for (int i = 1; i <= nChannels * nSlices * nFrames; i++) {
			ByteProcessor bp = new ByteProcessor(60, 60);
			// Plane i, a 1-based stack index, is filled with 20 * i, so a pixel's grey tells the
			// plane: 0x14 = 20 for plane 1 and 0x28 = 40 for plane 2.
			bp.set(20 * i);
			stack.addSlice(bp);
		}
		ImagePlus imp = new ImagePlus("tracks", stack);
		imp.setDimensions(nChannels, nSlices, nFrames);
		return imp;
	}

	static double spotX(ImagePlus imp) {
		return imp.getOverlay().get(0).getBounds().getCenterX();
	}

	/** dispatches the event on the event dispatch thread, as AWT does: ImageJ's handlers lock the window, then the AWT tree */
	static void dispatch(final Component c, final AWTEvent e) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { c.dispatchEvent(e); }
		});
	}

	/**
	 * Sliders are counted in the window's component order; with two channels, three slices and one
	 * frame, index 0 moves the channel and index 1 the slice.
	 */
	static void moveSlider(ImagePlus imp, int index, int value) throws Exception {
		int n = 0;
		for (Component c : imp.getWindow().getComponents())
			if (c instanceof ScrollbarWithLabel && n++ == index)
				for (Component b : ((ScrollbarWithLabel) c).getComponents())
					if (b instanceof Scrollbar) {
						((Scrollbar) b).setValue(value);
						dispatch(b, new AdjustmentEvent((Scrollbar) b,
								AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
					}
	}

	@Test
	public void overlayFollowsThePlaneShown() throws Exception {
		// By the assertions the first array gives slices and the third channels, so plane
		// (channel, slice) (1, 1) holds the spot at x 10, (1, 3) the one at 50 and (2, 3) the one
		// at 55.
		FNTDtracks ft = new FNTDtracks(new int[] {1, 2, 3, 3}, new int[] {1, 1, 1, 1},
				new int[] {1, 1, 1, 2}, new int[4], new double[] {10, 30, 50, 55},
				new double[] {10, 30, 50, 55}, new double[4], new double[4]);
		DisplayImage.show(stack(2, 3, 1), ft);
		ImagePlus fimp = WindowManager.getImage("tracks");
		assertEquals(10, spotX(fimp), 1);

		moveSlider(fimp, 1, 3);
		assertEquals(3, fimp.getSlice());
		assertEquals(50, spotX(fimp), 1);
		moveSlider(fimp, 0, 2);
		assertEquals(55, spotX(fimp), 1);

		Component canvas = fimp.getCanvas();
		dispatch(canvas, new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		assertEquals(1, fimp.getChannel());
		assertEquals(50, spotX(fimp), 1);

		fimp.setPosition(2, 3, 1);
		// The test relies on this key release to bring the overlay to plane (2, 3, 1) after the
		// direct setPosition.
		dispatch(canvas, new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_PERIOD, '.'));
		assertEquals(55, spotX(fimp), 1);
		fimp.getWindow().close();
	}

	@Test
	public void flattenImageBurnsTheOverlayIntoTheRightPlane() throws Exception {
		FNTDtracks ft = new FNTDtracks(new int[] {1, 2}, new int[] {1, 2}, new int[] {2, 2},
				new int[] {0, 0}, new double[] {10, 50}, new double[] {10, 50}, new double[2], new double[2]);
		ImagePlus imp = stack(2, 2, 2);
		ImagePlus flat = DisplayImage.flattenImage(imp, ft);
		assertEquals(ImagePlus.COLOR_RGB, flat.getType());
		flat.setPosition(2, 1, 1);
		// 0x282828 is grey 40 of stack plane 2, i.e. channel 2, slice 1, frame 1, away from the
		// spot, and 0xff0000 is the red of the spot's drawing, four pixels left of its centre at
		// (10, 10).
		assertEquals(0x282828, flat.getProcessor().get(40, 40) & 0xffffff);
		assertEquals(0xff0000, flat.getProcessor().get(6, 10) & 0xffffff);
		flat.setPosition(1, 1, 1);
		// Channel 1 of the same slice has no spot, so (6, 10) keeps plane 1's grey 20.
		assertEquals(0x141414, flat.getProcessor().get(6, 10) & 0xffffff);
	}
}
