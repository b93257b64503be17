package mosaic.core.detection;

import ij.ImageStack;

import java.util.Vector;

/**
 * Stand-in for the MyFrame class of the MOSAIC library, written from the calls of the fntd package:
 * one frame's image and the spots found in it.
 */
public class MyFrame {
	/** frame number */
	public int frame_number;
	/** the frame's image */
	private ImageStack original_ips;
	/** spots of the frame */
	private Vector<Particle> particles = new Vector<Particle>();

	/**
	 * constructor without initialisation
	 */
	public MyFrame() {
	}

	/**
	 * frame of an image; the link range is not kept
	 */
	public MyFrame(final ImageStack ips, final int frame_number, final int linkrange) {
		this.original_ips = ips;
		this.frame_number = frame_number;
	}

	public ImageStack getOriginalImageStack() {
		return original_ips;
	}

	public Vector<Particle> getParticles() {
		return particles;
	}

	/**
	 * Sets the spots; their number is the vector's size
	 */
	public void setParticles(final Vector<Particle> particles, final int particles_number) {
		this.particles = particles;
	}
}
