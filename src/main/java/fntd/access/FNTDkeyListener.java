package fntd.access;

import fntd.FNTDimagePlus;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Puts on the overlay of the plane shown after a key on the ImageCanvas or the ImageWindow.
 */
public class FNTDkeyListener extends KeyAdapter {

	public void keyReleased(KeyEvent e) {
		Object source = e.getSource();
		ImagePlus imp = source instanceof ImageCanvas ? ((ImageCanvas) source).getImage()
				: source instanceof ImageWindow ? ((ImageWindow) source).getImagePlus() : null;
		if (imp instanceof FNTDimagePlus) ((FNTDimagePlus) imp).setOverlay();
	}
}
