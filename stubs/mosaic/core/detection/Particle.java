package mosaic.core.detection;

/**
 * Stand-in for the Particle class of the MOSAIC library, written from the calls of the fntd package:
 * a spot with its position, its link to the next spot, its intensity moments and score, and the frame it was found in.
 */
public class Particle {
	/** position */
	public float x, y, z;
	/** link to the next spot */
	public float lx, ly, lz;
	/** intensity moments (m0 summed intensity, m2 mean squared distance) and score */
	public float m0, m1, m2, m3, m4, score;
	/** frame number */
	private int frame;

	/**
	 * constructor without initialisation
	 */
	public Particle() {
	}

	/**
	 * spot at a position in a frame; the link range is not kept
	 */
	public Particle(final float x, final float y, final float z, final int frame, final int linkrange) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.frame = frame;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(final int frame) {
		this.frame = frame;
	}

	/**
	 * @param p Particle
	 * @return true where both spots stand at the same place in the same frame
	 */
	public boolean match(final Particle p) {
		return x == p.x && y == p.y && z == p.z && frame == p.frame;
	}
}
