package mosaic.core.detection;

import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the FeaturePointDetector class of the MOSAIC library, written from the calls of the fntd package:
 * finds bright spots in a frame's image. The intensities are divided by the global maximum, the scale of an
 * absolute threshold. A spot is a pixel at or above the threshold that is the largest within the radius: of equal
 * pixels the first in raster order counts, and a pixel with nothing lower within the radius (a uniform image) is none.
 * Its position moves to the intensity centroid within the radius; m0 is the summed intensity and m2 the
 * intensity-weighted mean squared distance within the radius. The score, for the non-particle discrimination, is
 * the spot's distance from the frame's typical spot in the plane of its moments, sqrt(z0^2 + z2^2), with z0 and z2
 * the standard scores of m0 and m2 over the frame's spots (a term is 0 where their standard deviation is 0);
 * where the cut-off is above 0, spots scoring above it are dropped.
 */
public class FeaturePointDetector {
	private final float global_max;
	private float cutoff, percentile, threshold;
	private int radius;
	private boolean absolute;

	/**
	 * @param globalMax the stack's maximum, which the intensities are divided by
	 * @param globalMin the stack's minimum, not used
	 */
	public FeaturePointDetector(final float globalMax, final float globalMin) {
		this.global_max = globalMax;
	}

	/**
	 * @param cutoff highest score kept, 0 keeps every spot
	 * @param percentile fraction of the image's pixels at or above the threshold, where not absolute
	 * @param radius radius of a spot in pixels
	 * @param threshold threshold on the scaled intensities, where absolute
	 * @param absolute threshold given, else from the percentile
	 */
	public void setUserDefinedParameters(final float cutoff, final float percentile, final int radius, final float threshold, final boolean absolute) {
		this.cutoff = cutoff;
		this.percentile = percentile;
		this.radius = radius;
		this.threshold = threshold;
		this.absolute = absolute;
	}

	/**
	 * Finds the spots in the frame's image (the one slice of its stack) and sets them as the frame's particles
	 * @param frame frame
	 */
	public void featurePointDetection(final MyFrame frame) {
		final ImageProcessor ip = frame.getOriginalImageStack().getProcessor(1);
		final int w = ip.getWidth(), h = ip.getHeight();
		final float[] v = new float[w * h];
		for (int i = 0; i < v.length; i++) {
			v[i] = (float) ((double) ip.getf(i) / global_max);
		}
		float level = threshold;
		if (!absolute) {
			final float[] sorted = v.clone();
			Arrays.sort(sorted);
			level = sorted[(int) ((1 - percentile) * (sorted.length - 1))];
		}

		final Vector<Particle> found = new Vector<Particle>();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (v[y * w + x] >= level && isMaximum(v, w, h, x, y)) {
					final float[] c = moments(v, w, h, x, y);
					final Particle p = new Particle(x + c[1] / c[0], y + c[2] / c[0], 0, frame.frame_number, 0);
					final float[] m = moments(v, w, h, p.x, p.y);
					p.m0 = m[0];
					p.m2 = m[3] / m[0];
					found.add(p);
				}
			}
		}
		final double[] s0 = standardScores(found, 0), s2 = standardScores(found, 2);
		final Vector<Particle> particles = new Vector<Particle>();
		for (int i = 0; i < found.size(); i++) {
			final Particle p = found.get(i);
			p.score = (float) Math.hypot(s0[i], s2[i]);
			if (cutoff <= 0 || p.score <= cutoff) {
				particles.add(p);
			}
		}
		frame.setParticles(particles, particles.size());
	}

	/**
	 * @return standard scores of the spots' m0 (moment 0) or m2 (moment 2), all 0 where their standard deviation is 0
	 */
	private static double[] standardScores(final Vector<Particle> spots, final int moment) {
		final double[] z = new double[spots.size()];
		double sum = 0, var = 0;
		for (int i = 0; i < z.length; i++) {
			z[i] = moment == 0 ? spots.get(i).m0 : spots.get(i).m2;
			sum += z[i];
		}
		final double mean = sum / z.length;
		for (final double m : z) {
			var += (m - mean) * (m - mean) / z.length;
		}
		for (int i = 0; i < z.length; i++) {
			z[i] = var > 0 ? (z[i] - mean) / Math.sqrt(var) : 0;
		}
		return z;
	}

	/**
	 * @return true where no pixel within the radius is larger, none before it is equal and some is lower
	 */
	private boolean isMaximum(final float[] v, final int w, final int h, final int x, final int y) {
		final float c = v[y * w + x];
		boolean lower = false;
		for (int j = Math.max(0, y - radius); j <= Math.min(h - 1, y + radius); j++) {
			for (int i = Math.max(0, x - radius); i <= Math.min(w - 1, x + radius); i++) {
				if ((i - x) * (i - x) + (j - y) * (j - y) <= radius * radius) {
					final float q = v[j * w + i];
					if (q > c || (q == c && j * w + i < y * w + x)) {
						return false;
					}
					lower |= q < c;
				}
			}
		}
		return lower;
	}

	/**
	 * @return summed intensity, summed intensity-weighted x and y offsets and squared distances within the radius of (cx, cy)
	 */
	private float[] moments(final float[] v, final int w, final int h, final float cx, final float cy) {
		final float[] m = new float[4];
		for (int j = Math.max(0, (int) Math.floor(cy - radius)); j <= Math.min(h - 1, (int) Math.ceil(cy + radius)); j++) {
			for (int i = Math.max(0, (int) Math.floor(cx - radius)); i <= Math.min(w - 1, (int) Math.ceil(cx + radius)); i++) {
				final float d2 = (i - cx) * (i - cx) + (j - cy) * (j - cy);
				if (d2 <= radius * radius) {
					final float q = v[j * w + i];
					m[0] += q;
					m[1] += (i - cx) * q;
					m[2] += (j - cy) * q;
					m[3] += d2 * q;
				}
			}
		}
		return m;
	}
}
