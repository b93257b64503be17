/*
 * Computes a background image for every plane of a hyperstack and returns the results as a
 * hyperstack with the input's channel, slice and frame counts. Each plane is cut out, passed on
 * its own to the inherited SubtractBackground, and the first processor of the inherited
 * mBackgroundImageStack is collected afterwards.
 */
package fntd.background;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;

public class Background extends fntd.background.mosaic.BackgroundSubtractor_FNTDAdapted 
{
	public Background()
	{
		
	}
	
	public ImagePlus getBackground(ImagePlus imp, int slidingWindowSize)
	{
		boolean silent = false;
		// Without a running ImageJ window, progress and status go to standard output and
		// FNTDprogress instead of the GUI.
		if (IJ.getInstance() == null)
			silent = true;
	
		if (silent) System.out.println("BACKGROUND CALCULATION");
		else	IJ.showStatus("BACKGROUND CALCULATION");
		
		Duplicator dp = new Duplicator();
		ImageStack resIms = new ImageStack(imp.getWidth(), imp.getHeight());
		int nSlices = imp.getNSlices();
		int nFrames = imp.getNFrames();
		int nChannels = imp.getNChannels();
		int total = nSlices*nFrames*nChannels;
		double prog = 0;
		// The loop order puts z fastest, then t, then c, which is the "xyztc" order used to
		// rebuild the hyperstack below.
		for (int i = 0; i < nChannels; i++)
			for (int j = 0; j < nFrames; j++)
				for (int k = 0; k < nSlices; k++)
				{
					if (silent)	fntd.access.FNTDprogress.updateProgress(prog/total);
					else IJ.showProgress((double)(k+1)/(double)nSlices);
					prog++;
					ImagePlus tmpImp = dp.run(imp, i+1, i+1, k+1, k+1, j+1, j+1);
					// A fresh stack is assigned before each call, and afterwards its first
					// processor is taken as this plane's result.
					mBackgroundImageStack = new ImageStack(imp.getWidth(), imp.getHeight());
					
					SubtractBackground(tmpImp, slidingWindowSize);					
					resIms.addSlice(mBackgroundImageStack.getProcessor(1));	
				}
		
		fntd.access.FNTDprogress.updateProgress(1);
		System.out.println("");
		ImagePlus resImp = new ImagePlus("Background of" + imp.getTitle(), resIms);
		
		resImp = HyperStackConverter.toHyperStack(resImp, imp.getNChannels(), imp.getNSlices(), imp.getNFrames(), "xyztc", "grayscale");
		
		return resImp;
	}
}
