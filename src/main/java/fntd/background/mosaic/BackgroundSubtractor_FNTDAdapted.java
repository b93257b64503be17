package fntd.background.mosaic;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;

/**
 * Sliding window background estimation: the background of a pixel is the most frequent
 * intensity in the square window around it, so that sparse bright track spots do not move it.
 */
public class BackgroundSubtractor_FNTDAdapted {

	/** number of bins of the intensity histogram */
	static final int N_BINS = 256;

	/** the background of each plane given to SubtractBackground is added to this stack */
	public ImageStack mBackgroundImageStack;

	/**
	 * Estimates the background of imp's current plane, adds it to mBackgroundImageStack as a
	 * 32-bit processor and subtracts it from that plane (which clips at 0 unless it is 32-bit).
	 * @param imp image whose current plane is used
	 * @param slidingWindowLength side of the square window, cut at the image's border
	 */
	public void SubtractBackground(ImagePlus imp, int slidingWindowLength) {
		ImageProcessor ip = imp.getProcessor();
		int width = ip.getWidth();
		int height = ip.getHeight();
		float[] pixels = (float[]) ip.convertToFloat().getPixels();

		// The plane's intensity range in N_BINS bins
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (float v : pixels) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		double binWidth = (max - min) / N_BINS;
		int[] bins = new int[pixels.length];
		if (binWidth > 0)
			for (int i = 0; i < pixels.length; i++)
				bins[i] = Math.min((int) ((pixels[i] - min) / binWidth), N_BINS - 1);

		// The histogram slides along each row, one column in and one out
		FloatProcessor background = new FloatProcessor(width, height);
		int[] histogram = new int[N_BINS];
		int before = slidingWindowLength / 2;
		for (int y = 0; y < height; y++) {
			int y0 = Math.max(y - before, 0);
			int y1 = Math.min(y - before + slidingWindowLength, height);
			Arrays.fill(histogram, 0);
			for (int x = 0; x < Math.min(slidingWindowLength - before - 1, width); x++)
				addColumn(histogram, bins, width, x, y0, y1, 1);
			for (int x = 0; x < width; x++) {
				if (x - before + slidingWindowLength - 1 < width)
					addColumn(histogram, bins, width, x - before + slidingWindowLength - 1, y0, y1, 1);
				if (x - before - 1 >= 0)
					addColumn(histogram, bins, width, x - before - 1, y0, y1, -1);
				int mode = 0;
				for (int b = 1; b < N_BINS; b++)
					if (histogram[b] > histogram[mode]) mode = b;
				background.setf(x, y, (float) (min + (mode + 0.5) * binWidth));
			}
		}

		mBackgroundImageStack.addSlice(background);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				ip.putPixelValue(x, y, ip.getPixelValue(x, y) - background.getf(x, y));
	}

	private static void addColumn(int[] histogram, int[] bins, int width, int x, int y0, int y1,
			int count) {
		for (int y = y0; y < y1; y++)
			histogram[bins[y * width + x]] += count;
	}
}
