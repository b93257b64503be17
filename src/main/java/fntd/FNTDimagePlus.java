package fntd;

import fntd.access.FNTDadjustmentListener;
import fntd.access.FNTDkeyListener;
import fntd.access.FNTDmouseListener;
import fntd.access.FNTDmouseWheelListener;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ScrollbarWithLabel;
import ij.plugin.HyperStackConverter;
import ij.process.ImageConverter;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import mosaic.core.detection.Particle;

/**
 * This is an ImagePlus enriched with a track-overlay.
 *
 */
public class FNTDimagePlus extends ImagePlus {
	
	/**
	 * ft holds the tracks of the imp.
	 */													 
	FNTDtracks ft = null;
	
	/**
	 * trackOverlayRadius holds the radius of the circle drawn around the
	 * tracking points in the trackover
	 */
													 
	int trackOverlayRadius = 8;
	
	/**
	 * overlays holds the overlays in all planes, indexed by
	 * channel, frame and slice.
	 */
	private Overlay overlays[][][] = null;
	
													 
	/**
	 * This is the constructor. It generates an FNTDimagePlus by triggering
	 * the super-Constructor, copying its arguments and generating an overlay
	 * for every plane.
	 * In short it is a hyperstack, which can handle a trajectory-overlay.
	 * @param orgImp
	 * @param orgFt
	 * @throws FNTDexception
	 */
	
	public FNTDimagePlus(ImagePlus orgImp, FNTDtracks orgFt)
	throws FNTDexception
	{
		super (orgImp.getTitle(), orgImp.getImageStack());
		if (orgImp.getNChannels() > 1 || orgImp.getNFrames() > 1) {
			HyperStackConverter.toHyperStack(this, orgImp.getNChannels(),
					orgImp.getNSlices(), orgImp.getNFrames(), "xyczt",
					"grayscale");
			setOpenAsHyperStack(true);
		}
		
		if (orgFt != null) this.ft = FNTDtracks.duplicate(orgFt);
		
		overlays = new
		Overlay[this.getNChannels()][this.getNFrames()][this.getNSlices()];
				
		// Build for each plane an overlay and fill it up
		if (ft==null) return;

		for (int i=0; i<this.getNChannels(); i++)
			for (int j=0; j<this.getNFrames(); j++) {

				for (int k=0; k<this.getNSlices(); k++) {
					overlays[i][j][k] = new Overlay();
					this.fillOverlayWithTrackSpots(k,j,i);
				}

				// Draw the trajectories of this channel and frame into all its slices
				Vector<FNTDtracks.Trajectory> trajectories =
					ft.toTrajectories(i, j);

				if (overlays==null) continue;
				if (trajectories.size() <= 0) continue;

				for (int m = 0; m < trajectories.size(); m++) {
					Color trajColor =
						new Color((float) (0.25 + 0.75 * Math.random()),
							(float) (0.25 + 0.75 * Math.random()),
							(float) (0.25 + 0.75 * Math.random()));

					FNTDtracks.Trajectory t = trajectories.elementAt(m);
					if (t.existing_particles == null) continue;

					for (int n = 0; n < t.existing_particles.size() - 1; n++) {
						Particle p1 = t.existing_particles.elementAt(n);
						Particle p2 = t.existing_particles.elementAt(n + 1);
						Roi curRoi = new Line(p1.x, p1.y, p2.x, p2.y);
						curRoi.setStrokeWidth(2);
						curRoi.setStrokeColor(trajColor);

						for (Overlay overlay: overlays[i][j]) {
							if (overlay != null) {
							  overlay.add(curRoi);
							}
						}

					}
				}
			}
	}

	/**
	 * This method set the overlay in the imp.
	 */
	public void setOverlay()  
	{
		int iSlice  = this.getSlice() - 1;
		int iFrame  = this.getFrame() - 1;
		int iChannel = this.getChannel() -1;

		if (ft != null && overlays != null &&
				overlays[iChannel][iFrame][iSlice] != null)
			this.setOverlay(overlays[iChannel][iFrame][iSlice]);
	}
	
	/**
	 * overwrites superclass show and adds key listeners
	 */
	public void show() 
	{
		super.show();

		ImageWindow iw = this.getWindow();
		iw.removeKeyListener(null);
		FNTDkeyListener kl = new FNTDkeyListener();
		iw.addKeyListener(kl);

		// remove old mouse listeners from the ImageCanvas and add the new
		// mouselistener to the ImageCanvas
		for (Component c : iw.getComponents()) {
			if (c instanceof ImageCanvas) {
				ImageCanvas ic = (ImageCanvas) c;
				ic.removeMouseListener(null);
				ic.removeMouseMotionListener(null);
				ic.removeMouseWheelListener(null);
				FNTDmouseListener ml = new FNTDmouseListener(ic);
				ic.addMouseListener(ml);
				FNTDmouseWheelListener mwl = new FNTDmouseWheelListener(this);
				ic.addMouseWheelListener(mwl);
				// the canvas holds the focus, so the keys arrive there
				ic.addKeyListener(kl);
			}
			if (c instanceof ScrollbarWithLabel) {
				ScrollbarWithLabel sl = (ScrollbarWithLabel) c;
				FNTDadjustmentListener al = new FNTDadjustmentListener(this);
				sl.addAdjustmentListener(al);
			}
		}
		setOverlay();
	}

	
	public ImagePlus flattenImage() {
		ImagePlus resImp = this.duplicate();
		
		ImageConverter ic = new ImageConverter(resImp);
		ic.convertToRGB();
		resImp.setDimensions(getNChannels(), getNSlices(), getNFrames());
		
		for (int i=0; i<this.getNChannels(); i++)
			for (int j=0; j<this.getNFrames(); j++)
				for (int k=0; k<this.getNSlices(); k++) {

					this.setPosition(i+1, k+1, j+1);
					ImagePlus tmpImp = new ImagePlus("", this.getProcessor());
					tmpImp.setOverlay(this.getOverlay(k,j,i));
					tmpImp = tmpImp.flatten();
					
					resImp.setPosition(i+1, k+1, j+1);
					resImp.setProcessor(tmpImp.getProcessor());
				}
		
		return resImp;
	}
	
	
	/**
	 * This method updates the Overlays which are displaied if the tracks are
	 * changed.
	 * @param iSlice
	 * @param jFrame
	 * @param kChannel
	 */
	public void updateOverlay(int iSlice, int jFrame, int kChannel)
	{
		if (ft != null && overlays != null && kChannel < overlays.length &&
				jFrame < overlays[0].length && iSlice < overlays[0][0].length) {
			overlays[kChannel][jFrame][iSlice] = new Overlay();

			this.fillOverlayWithTrackSpots(iSlice,jFrame,kChannel);
		}
	}

	private void fillOverlayWithTrackSpots(int iSlice, int jFrame, int kChannel) {
		double[] x  = ft.getX(iSlice,jFrame,kChannel);
		double[] y  = ft.getY(iSlice,jFrame,kChannel);
		int trackNo[] = ft.getTrackNo(iSlice,jFrame,kChannel);

		if (x != null) {
			for (int j = 0; j < x.length; j++) {
				Roi curRoi;
				if (trackNo[j] == 0) {
					curRoi = new OvalRoi(x[j] - trackOverlayRadius/2, 
							y[j] - trackOverlayRadius/2, trackOverlayRadius, 
							trackOverlayRadius);
	
					curRoi.setStrokeWidth(1.5);
					curRoi.setStrokeColor(Color.red);
				} else {
					curRoi = new Roi(x[j] - trackOverlayRadius/2 - 1, 
							y[j] - trackOverlayRadius/2 - 1, trackOverlayRadius+2, 
							trackOverlayRadius+2);
	
					curRoi.setStrokeWidth(1.5);
					curRoi.setStrokeColor(Color.pink);
				}
	
				overlays[kChannel][jFrame][iSlice].add(curRoi);
			}
		}
	}
	
	public Overlay getOverlay(int iSlice, int jFrame, int kChannel) {
		if (overlays != null && kChannel < overlays.length &&
				jFrame < overlays[0].length && iSlice < overlays[0][0].length) {
			return overlays[kChannel][jFrame][iSlice];
		} else {
			return new Overlay();
		}
	}
	
}
