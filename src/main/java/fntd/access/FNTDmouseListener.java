package fntd.access;

import fntd.FNTDimagePlus;

import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Puts on the overlay of the plane shown after a click on the ImageCanvas.
 */
public class FNTDmouseListener extends MouseAdapter {

	ImageCanvas ic;

	public FNTDmouseListener(ImageCanvas ic) {
		this.ic = ic;
	}

	public void mouseReleased(MouseEvent e) {
		ImagePlus imp = ic.getImage();
		if (imp instanceof FNTDimagePlus) ((FNTDimagePlus) imp).setOverlay();
	}
}
