/*
 * Asks for a reference slice, then shows a 32-bit copy of the active image in which every slice is
 * rescaled to a common mean by StackOperations.stackWiseNormalization.
 */
package fntd.plugins;

import fntd.stacks.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class NormalizeStacks_ implements PlugIn {
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		int refSliceIndex = 0;
		
		GenericDialog gd = new GenericDialog("Normalize stacks");
		gd.addMessage("Compensates inensity variation with depth by normalization.");
		gd.addNumericField("Reference slice (0 for none)", refSliceIndex, 0);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		// The value is truncated to an int, and anything outside 1 to the slice count falls back
		// to 0.
		refSliceIndex = (int) gd.getNextNumber();
		
		ImagePlus resImp = StackOperations.stackWiseNormalization(imp, refSliceIndex);
		
		resImp.show();
	}
}
