/*
 * Estimates a background for the active image with a sliding window of the chosen length,
 * subtracts it to give a new image and shows that image, along with the background image if the
 * box is ticked.
 */
package fntd.plugins;

import fntd.access.AccessImage;
import fntd.background.Background;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class SubtractBackground_ implements PlugIn {
	
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		int slidingWindowLength = 50;
		boolean showBackground = false;
		
		GenericDialog gd = new GenericDialog("Background subtraction");
		gd.addMessage("Applies MOSAIC background subtractor stackwise (but allows negative values).");
		gd.addNumericField("Sliding window legth", slidingWindowLength, 0);
		gd.addCheckbox("Show background image", showBackground);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		slidingWindowLength = (int) gd.getNextNumber();
		showBackground = gd.getNextBoolean();
		
		Background bk = new Background();
		ImagePlus bkgImp = bk.getBackground(imp, slidingWindowLength);
		
		// The result gets its own title so it can be told apart from the source window.
		ImagePlus resImp = AccessImage.subtract(imp, bkgImp);
		resImp.setTitle("Background subtracted " + imp.getTitle());
		if (showBackground) bkgImp.show();
		resImp.show();
	}

}
