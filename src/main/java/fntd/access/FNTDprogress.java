/*
 * Draws a 20-character text progress bar on the console, redrawn in place by carriage return, only
 * when no ImageJ GUI instance exists.
 */
package fntd.access;

import ij.IJ;

public class FNTDprogress {
	public static void updateProgress(double progressPercentage) {
		if (IJ.getInstance() != null) return;
		
		final int width = 20; // progress bar width in chars
		
		System.out.print("\r[");
		int i = 0;
		for(; i <= (int)(progressPercentage*width); i++)
		{
			System.out.print(".");
		}
		for(; i <= width; i++)
		{
			System.out.print(" ");
		}
		System.out.print("]");
	}
	
}
