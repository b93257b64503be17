/*
 * Tests AccessImage's static helpers on tiny stacks: arithmetic on whole stacks, alone and with a
 * second stack, and building a hyperstack from a flat array, scaling it, cutting sub-hyperstacks
 * and dividing chosen planes. Each result is read back through getPixels, and the out-of-range
 * cases check the printed message and that the input comes back unchanged. The assertions imply
 * subscripts are 1-based and passed in the order slices, frames, channels.
 */
package fntd.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AccessImageTest {

	/**
	 * Passed for all three dimensions; the assertions rely on {0} selecting every plane, so values
	 * gives one number per pixel of the whole stack.
	 */
	static final int[] ALL = {0};

	/** A stack of 1x1 8-bit slices with the given values. */
	static ImagePlus bytes(int... values) {
		ImageStack stack = new ImageStack(1, 1);
		for (int v : values) {
			ByteProcessor bp = new ByteProcessor(1, 1);
			bp.set(v);
			stack.addSlice(bp);
		}
		return new ImagePlus("b", stack);
	}

	static double[] values(ImagePlus imp) {
		return AccessImage.getPixels(imp, ALL, ALL, ALL);
	}

	@Test(timeout = 20000)
	public void arithmeticWorksOnEverySlice() {
		ImagePlus a = bytes(11, 21, 31);
		ImagePlus b = bytes(2, 2, 250);
		// Fractional results such as 11 / 2.5 = 4.4 show the arithmetic does not round to 8-bit
		// values, while invert still works on the 8-bit range: 255 - 11 = 244.
		assertArrayEquals(new double[] {13.5, 23.5, 33.5}, values(AccessImage.add(a, 2.5)), 1e-6);
		assertArrayEquals(new double[] {8.5, 18.5, 28.5}, values(AccessImage.subtract(a, 2.5)), 1e-6);
		assertArrayEquals(new double[] {27.5, 52.5, 77.5}, values(AccessImage.multiply(a, 2.5)), 1e-6);
		assertArrayEquals(new double[] {4.4, 8.4, 12.4}, values(AccessImage.divide(a, 2.5)), 1e-6);
		assertArrayEquals(new double[] {244, 234, 224}, values(AccessImage.invert(a)), 0);
		// 31 + 250 = 281, 31 - 250 = -219 and 31 * 250 = 7750 lie outside 0..255, so
		// stack-with-stack results are not clipped to the inputs' 8-bit range.
		assertArrayEquals(new double[] {13, 23, 281}, values(AccessImage.add(a, b)), 0);
		assertArrayEquals(new double[] {9, 19, -219}, values(AccessImage.subtract(a, b)), 0);
		// A second stack with fewer slices gives null rather than a partial result.
		assertNull(AccessImage.subtract(a, bytes(2, 2)));
		assertArrayEquals(new double[] {22, 42, 7750}, values(AccessImage.multiply(a, b)), 0);
		assertArrayEquals(new double[] {5.5, 10.5, 0.124}, values(AccessImage.divide(a, b)), 1e-6);
		// Every call above returned a new image, since a itself still holds its original values.
		assertArrayEquals(new double[] {11, 21, 31}, values(a), 0);
	}

	@Test
	public void hyperStackPlanesBySubscripts() {
		double[] data = new double[16];
		for (int i = 0; i < 16; i++) data[i] = i;
		// 2x1 pixels, 2 channels x 2 slices x 2 frames, channel fastest
		ImagePlus imp = AccessImage.asImagePlus("h", data, 2, 1, 2, 2, 2);
		assertArrayEquals(new int[] {2, 1, 2, 2, 2}, AccessImage.getSizes(imp));
		assertArrayEquals(data, values(imp), 0);
		ImagePlus scaled = AccessImage.scale(imp, 2);
		assertArrayEquals(new int[] {4, 2, 2, 2, 2}, AccessImage.getSizes(scaled));
		// Index 60 is pixel (0, 1) of the last plane, at 8 pixels per scaled plane; that plane's
		// first source pixel holds 14.
		assertEquals(14, values(scaled)[60], 0.5);

		ImagePlus sub = AccessImage.getSubHyperStack(imp, new int[] {2}, ALL, new int[] {1});
		assertArrayEquals(new int[] {2, 1, 1, 2, 1}, AccessImage.getSizes(sub));
		// Slice 2, every frame and channel 1 are planes 2 and 6, holding 4, 5 and 12, 13.
		assertArrayEquals(new double[] {4, 5, 12, 13}, values(sub), 0);

		double[] halved = data.clone();
		for (int i = 8; i < 12; i++) halved[i] /= 2;
		// Slice 1, frame 2 and every channel are planes 4 and 5, i.e. data indices 8 to 11, which
		// are halved in the returned copy.
		assertArrayEquals(halved, values(AccessImage.divide(imp, 2, new int[] {1}, new int[] {2}, ALL)), 0);
		assertArrayEquals(data, values(imp), 0);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// On subscripts out of bounds the methods print a message and return the input image
			// itself.
			assertSame(imp, AccessImage.getSubHyperStack(imp, ALL, new int[] {3}, ALL));
			// Mixing the all-marker 0 with another channel subscript is refused as out of bounds.
			assertSame(imp, AccessImage.divide(imp, 2, ALL, ALL, new int[] {0, 1}));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Subscripts for frames out of bounds."));
		assertTrue(printed.toString().contains("Subscripts for channels out of bounds."));
		assertArrayEquals(data, values(imp), 0);
	}
}
