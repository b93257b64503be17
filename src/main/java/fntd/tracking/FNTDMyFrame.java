package fntd.tracking;

import ij.ImageStack;

import java.util.Vector;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

/**
 *
 * extension of {@link mosaic.core.detection.MyFrame} with FNTD particles
 */
public class FNTDMyFrame extends MyFrame {
	/** Vector of FNTD particles */
	public Vector<FNTDParticle> FNTDparticles;
	/** number of FNTD particles */
	public int FNTDparticles_number;

	/**
	 * constructor without initialisation
	 */
	public FNTDMyFrame() {		
		super();
	}

	/**
	 * constructor initialized by existing frame object
	 * @param frame existing frame object
	 * @param linkrange user parameter
	 */
	public FNTDMyFrame(final MyFrame frame, final int linkrange) {
		super(frame.getOriginalImageStack(), frame.frame_number, linkrange);
		
		FNTDparticles=new Vector<FNTDParticle>();
		for (final Particle q : frame.getParticles()) {
			FNTDparticles.addElement(new FNTDParticle(q));
		}
		FNTDparticles_number=FNTDparticles.size();
	};
	
	/**
	 * Creates the FNTDMyFrame from a vector of FNTDParticles and a frame_number
	 * @param p vector of FNTDparticles
	 * @param frame frame number
	 */
	public FNTDMyFrame(final Vector<FNTDParticle> p,int frame) {
		super();
		frame_number=frame;
		FNTDparticles_number=p.size();
		FNTDparticles=p;
	}

	public FNTDMyFrame(final ImageStack ips, final int frame_num, final int aLinkrange) {
		super(ips, frame_num, aLinkrange);
		FNTDparticles=new Vector<FNTDParticle>();
	}

	public Vector<FNTDParticle> getFNTDParticles(){
		return FNTDparticles;
	}
	
	/**
	 * Sets the FNTDParticles Vector
	 * @param FNTDparticles
	 * @param particles_number
	 */
	public void setFNTDParticles(final Vector<FNTDParticle> FNTDparticles,final int particles_number){
		this.FNTDparticles=FNTDparticles;
		this.FNTDparticles_number=particles_number;
	}
	
	public void MosaicToFNTD(){
		final Vector<Particle> particles=this.getParticles();
		this.FNTDparticles=new Vector<FNTDParticle>();
		for (final Particle q : particles) {
			this.FNTDparticles.addElement(new FNTDParticle(q));
		}
		this.FNTDparticles_number=this.FNTDparticles.size();				
	}
	
	public void FNTDToMosaic(){
		final Vector<Particle> particles=new Vector<Particle>();
		for (final FNTDParticle q : this.FNTDparticles) {
			particles.addElement(q);
		}
		this.setParticles(particles, this.FNTDparticles_number);				
	}
	
	public void removeDoubleFNTDParticles(){
		boolean f;
		final Vector<FNTDParticle> p=new Vector<FNTDParticle>();
		for (int i = 0; i < this.FNTDparticles.size(); i++) {
			f=false;
			for (int j = i+1; j < this.FNTDparticles.size(); j++) {
				if(this.FNTDparticles.get(i).match(this.FNTDparticles.get(j)))
					f=true;
				
			}
			if (f==false)
				p.add(FNTDparticles.get(i));									
		}
		this.FNTDparticles=p;
		this.FNTDparticles_number=p.size();
		this.FNTDToMosaic();				
	}
}
