package fntd.access;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;

/**
 * This class contains everything that is necessary to display an image
 * and the tracks which are associated to it.
 *
 */
public class DisplayImage {

	public static void show(ImagePlus orgImp)
	throws FNTDexception {
		FNTDimagePlus fimp = new FNTDimagePlus(orgImp, null);
		fimp.show();
	}
	
	public static void show(ImagePlus orgImp, FNTDtracks orgFt)
	throws FNTDexception {
		FNTDimagePlus fimp = new FNTDimagePlus(orgImp, orgFt);
		fimp.show();
	}
	
	public static ImagePlus flattenImage(ImagePlus orgImp, FNTDtracks orgFt)
	throws FNTDexception {
		FNTDimagePlus fimp = new FNTDimagePlus(orgImp, orgFt);
		return fimp.flattenImage();
	}

}
