package fntd.tracking;

import mosaic.core.detection.Particle;

/**
 * extension of {@link mosaic.core.detection.Particle} with additional information (track, linking, indexing)
 */
public class FNTDParticle extends Particle implements Cloneable {

	/** track number */
	public int trackNo = 0;
	/** velocity horizontal component */
	public float lxh = 0;
	/** velocity horizontal component */
	public float lyh = 0;
	/** velocity horizontal component */
	public float lzh = 0;
	/** a cost value of the particles */
	public float cost = Float.MAX_VALUE;
	/** channel index of the particle */
	public int channel = 0;
	/** index in threedimensional array of Particles, z-position of a slice in the Vector */
	public int slice = 0;
	/** frame index of the particle */
	public int frame = 0;
	/** index in threedimensional array of Particles, position of a particle within a slice */
	public int index = 0;
	/** the slice position in the vector of the previous particle */
	public int prev_slice = -1;
	/** the index of the previous particle */
	public int prev_index = -1;
	/** the slice position in the vector of the following particle */
	public int next_slice = -1;
	/** the index of the following particle */
	public int next_index = -1;

	/**
	 * constructor
	 * @param p Particle object
	 */
	public FNTDParticle(final Particle p) {
		this(0, p.x, p.y, p.lx, p.ly, p.m0, p.m1, p.m2, p.m3, p.m4, p.score);
		this.setFrame(p.getFrame());
	}

	/** constructor */
	public FNTDParticle(final int trackNo, final double x, final double y, final double lx, final double ly, final double m0, final double m1, final double m2, final double m3, final double m4, final double score) {
		this.trackNo = trackNo;
		this.x = (float)x;
		this.y = (float)y;
		this.lx = (float)lx;
		this.ly = (float)ly;
		this.m0 = (float)m0;
		this.m1 = (float)m1;
		this.m2 = (float)m2;
		this.m3 = (float)m3;
		this.m4 = (float)m4;
		this.score = (float)score;
	}

	/**
	 * @return a copy of this particle with all its fields
	 */
	public FNTDParticle copy() {
		try {
			return (FNTDParticle) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the index of the given particle
	 * @param channel channel
	 * @param frame frame
	 * @param slice slice
	 * @param index index
	 */
	public void setIndex(final int channel, final int frame, final int slice, final int index){
		this.channel = channel;
		this.frame=frame;
		this.slice = slice;
		this.index = index;
	}
	
	/** sets: trackNo=0, cost=Float.MAX_VALUE, prev/next index and slice to -1, lxh,lyh,lzh and lx,ly,lz to 0 */
	public void toDefault() {
		this.trackNo = 0;
    this.cost = Float.MAX_VALUE;
    this.prev_index = -1;
    this.prev_slice = -1;
    this.next_index = -1;
    this.next_slice = -1;
    this.lxh = 0;
    this.lyh = 0;        
    this.lzh = 0;
		lx = 0;
		ly = 0;
		lz = 0;
	}

	/**
	 * euclidian distance between two particles
	 * @param p Particle
	 * @return distance
	 */
	public float distance(final FNTDParticle p) {
		return (float) Math.sqrt(this.distanceSq(p));
	}

	/**
	 * squared euclidian distance between two particles
	 * @param p Particle
	 * @return distance squared
	 */
	public float distanceSq(final FNTDParticle p) {
		return (float) (Math.pow(p.x-x,2)+Math.pow(p.y-y,2));
	}
	
	/** 
	 * linking module
	 * @return module
	 */
	public float linkModule() {
		return (float) Math.sqrt(this.linkModuleSq());
	}

	/** 
	 * squared linking module
	 * @return squared module
	 */
	public float linkModuleSq() {
		return lx*lx + ly*ly;
	}
	public float linkModuleH() {
		return (float) Math.sqrt(this.linkModuleHSq());
	}

	/** 
	 * squared linking module
	 * @return squared module
	 */		
	public float linkModuleHSq() {
		return lxh*lxh + lyh*lyh;
	}
}
