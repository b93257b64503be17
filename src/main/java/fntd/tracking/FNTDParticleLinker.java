package fntd.tracking;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.Collections;
import java.util.Vector;

/**
 * Links the spots of one channel and frame, given per slice, into tracks that run through the
 * depth of the stack, joins tracks across missed spots and continues tracks to the stack's ends.
 */
public class FNTDParticleLinker {

	/** a possible link from an earlier spot p to a later spot q */
	private static class Link implements Comparable<Link> {
		final float cost;
		final FNTDParticle p, q;

		Link(final float cost, final FNTDParticle p, final FNTDParticle q) {
			this.cost = cost;
			this.p = p;
			this.q = q;
		}

		public int compareTo(final Link l) {
			return Float.compare(cost, l.cost);
		}
	}

	/**
	 * Links, slice by slice, each spot without successor to one spot without predecessor in the
	 * next linkrange slices, cheapest pairs first
	 * @param slices spots of one channel and frame, indexed by slice
	 * @param lo linker options
	 */
	public void linkParticles(final Vector<FNTDParticle>[] slices, final FNTDlinkerOptions lo) {
		for (int k = 0; k < slices.length - 1; k++) {
			final Vector<Link> links = new Vector<Link>();
			for (final FNTDParticle p : slices[k]) {
				if (p.next_index > -1) continue;
				final boolean history = p.prev_index > -1;
				final int found = links.size();
				// the nearest slice with a candidate gives all candidates of p
				for (int s = k + 1; s <= k + lo.linkrange && s < slices.length && links.size() == found; s++) {
					for (final FNTDParticle q : slices[s]) {
						if (q.prev_index > -1) continue;
						final float sx = (q.x - p.x) / (s - k), sy = (q.y - p.y) / (s - k);
						if (history ? Math.hypot(sx - p.lxh, sy - p.lyh) * (s - k) <= lo.radius && angle(sx, sy, p.lxh, p.lyh) <= lo.max_angle
								: Math.hypot(sx, sy) <= lo.displacement) {
							links.add(new Link(cost(p, q, s - k, p.lxh, p.lyh, history, lo), p, q));
						}
					}
				}
			}
			take(links, slices, lo.angle_history);
		}
	}

	/**
	 * Joins tracks to tracks that start after they end, where the later track's first spot lies
	 * near the earlier track's continuation and the join costs little against the tracks' links
	 * @param trajectories tracks of one channel and frame
	 * @param slices spots of that channel and frame, indexed by slice
	 * @param lo linker options
	 */
	public static void reLinkTrajectories(final Vector<FNTDtracks.Trajectory> trajectories, final Vector<FNTDParticle>[] slices, final FNTDlinkerOptions lo) {
		final Vector<Link> links = new Vector<Link>();
		for (final FNTDtracks.Trajectory a : trajectories) {
			for (final FNTDtracks.Trajectory b : trajectories) {
				final int gap = b.start_slice - a.stop_slice;
				if (gap < 1) continue;
				final FNTDParticle p = a.existing_particles.lastElement(), q = b.existing_particles.firstElement();
				if (Math.hypot(q.x - p.x - a.lx * gap, q.y - p.y - a.ly * gap) <= lo.relink_distance
						&& angle(a.lx, a.ly, b.lx, b.ly) <= lo.max_angle) {
					final float cost = cost(p, q, gap, (float) a.lx, (float) a.ly, true, lo);
					if (cost <= lo.relink_cost_factor * meanCost(a, b)) {
						links.add(new Link(cost, p, q));
					}
				}
			}
		}
		take(links, slices, lo.angle_history);
	}

	/**
	 * Continues each track of two or more spots along its mean step to the stack's first and last
	 * slice, adding a spot at the intensity centroid near each predicted position inside the image
	 * @param imp image of the spots
	 * @param trajectories tracks of one channel and frame
	 * @param slices spots of that channel and frame, indexed by slice
	 * @param radius radius of the centroid, in pixels
	 */
	public static void expandTrackLength(final ImagePlus imp, final Vector<FNTDtracks.Trajectory> trajectories, final Vector<FNTDParticle>[] slices, final int radius) {
		imp.getNSlices(); // has ImageJ read the stack's dimensions, which getStackIndex uses
		for (final FNTDtracks.Trajectory t : trajectories) {
			if (t.existing_particles.size() < 2) continue;
			for (int dir = -1; dir <= 1; dir += 2) {
				FNTDParticle p = dir < 0 ? t.existing_particles.firstElement() : t.existing_particles.lastElement();
				for (int s = p.slice + dir; s >= 0 && s < slices.length; s += dir) {
					final double x = p.x + dir * t.lx, y = p.y + dir * t.ly;
					if (x < 0 || y < 0 || x >= imp.getWidth() || y >= imp.getHeight()) break;
					final FNTDParticle q = centroid(imp.getStack().getProcessor(imp.getStackIndex(p.channel + 1, s + 1, p.frame + 1)), x, y, radius);
					q.trackNo = t.serial_number;
					q.setIndex(p.channel, p.frame, s, slices[s].size());
					slices[s].add(q);
					if (dir < 0) link(slices, q, p, 1);
					else link(slices, p, q, 1);
					p = q;
				}
			}
		}
	}

	/** links the pairs cheapest first, each spot once on each side */
	private static void take(final Vector<Link> links, final Vector<FNTDParticle>[] slices, final int history) {
		Collections.sort(links);
		for (final Link l : links) {
			if (l.p.next_index == -1 && l.q.prev_index == -1) {
				link(slices, l.p, l.q, history);
				l.q.cost = l.cost;
			}
		}
	}

	/** links p to the later q, which keeps its step per slice and the mean step of its last history links */
	private static void link(final Vector<FNTDParticle>[] slices, final FNTDParticle p, final FNTDParticle q, final int history) {
		p.next_slice = q.slice;
		p.next_index = q.index;
		q.prev_slice = p.slice;
		q.prev_index = p.index;
		q.lx = (q.x - p.x) / (q.slice - p.slice);
		q.ly = (q.y - p.y) / (q.slice - p.slice);
		float sx = 0, sy = 0;
		int n = 0;
		FNTDParticle r = q;
		do {
			sx += r.lx;
			sy += r.ly;
			n++;
			r = slices[r.prev_slice].elementAt(r.prev_index);
		} while (n < history && r.prev_index > -1);
		q.lxh = sx / n;
		q.lyh = sy / n;
	}

	/** cost of a link from p to q across gap slices; (hx, hy) is the step before it if history */
	private static float cost(final FNTDParticle p, final FNTDParticle q, final int gap, final float hx, final float hy, final boolean history, final FNTDlinkerOptions lo) {
		final double sx = (q.x - p.x) / gap, sy = (q.y - p.y) / gap;
		final double i = p.m0 > 0 ? (q.m0 - p.m0) / p.m0 : 0;
		double cost = lo.l_d * Math.pow(Math.hypot(sx, sy) / lo.displacement, 2) + lo.l_i * i * i;
		if (history) {
			cost += lo.l_v * Math.pow(Math.hypot(sx - hx, sy - hy) / lo.radius, 2) + lo.l_a * Math.pow(angle(sx, sy, hx, hy) / lo.max_angle, 2);
		}
		return (float) cost;
	}

	/** angle between the steps (ax, ay, 1) and (bx, by, 1), in degrees */
	private static double angle(final double ax, final double ay, final double bx, final double by) {
		return Math.toDegrees(Math.acos(Math.min(1, (ax * bx + ay * by + 1) / Math.sqrt((ax * ax + ay * ay + 1) * (bx * bx + by * by + 1)))));
	}

	/** mean cost of the links of two tracks */
	private static double meanCost(final FNTDtracks.Trajectory a, final FNTDtracks.Trajectory b) {
		double sum = 0;
		int n = 0;
		for (final FNTDtracks.Trajectory t : new FNTDtracks.Trajectory[] {a, b}) {
			for (final FNTDParticle p : t.existing_particles) {
				if (p.prev_index > -1) {
					sum += p.cost;
					n++;
				}
			}
		}
		return sum / n;
	}

	/** a spot at the intensity centroid within radius of (x, y), with m0 the summed intensity there */
	private static FNTDParticle centroid(final ImageProcessor ip, final double x, final double y, final int radius) {
		double m0 = 0, mx = 0, my = 0;
		for (int u = (int) Math.ceil(x - radius); u <= x + radius; u++) {
			for (int v = (int) Math.ceil(y - radius); v <= y + radius; v++) {
				if (u >= 0 && v >= 0 && u < ip.getWidth() && v < ip.getHeight() && (u - x) * (u - x) + (v - y) * (v - y) <= radius * radius) {
					final double value = ip.getPixelValue(u, v);
					m0 += value;
					mx += value * u;
					my += value * v;
				}
			}
		}
		return m0 > 0 ? new FNTDParticle(0, mx / m0, my / m0, 0, 0, m0, 0, 0, 0, 0, 0) : new FNTDParticle(0, x, y, 0, 0, m0, 0, 0, 0, 0, 0);
	}
}
