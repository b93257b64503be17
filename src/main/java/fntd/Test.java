/*
 * Smoke test: message returns a fixed confirmation string, and main opens an image stack from
 * disk, builds FNTDtracks from it, then calls linkParticles and getProperties, printing a line
 * before and after.
 */
package fntd;

import fntd.io.OpenImage;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Test {

	public static String message(){
		return "Connection to FNTD java package established.";
	}
	
	public static void main(String[] args) 
	throws FileNotFoundException, IOException, FNTDexception {
		System.out.println("Hallo, test run!");
		
		ImagePlus img = OpenImage.open("D:/workspaces/R/Stack_missing_2.zip");
		FNTDtracks ft = new FNTDtracks(img, 4, 3.0, 1.0, 0.0);
		ft.linkParticles(2, 10, 3.0, 1, 1, 1, 1, 20, 1, false, 0.1, 20);
		ft.getProperties(img, 3.0, 7.0, true);
		
		System.out.println("Tschüss, test run!");
	}
}
