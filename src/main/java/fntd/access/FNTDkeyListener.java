package fntd.access;

import fntd.FNTDimagePlus;

import ij.ImagePlus;
import ij.gui.ImageWindow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Puts on the overlay of the plane shown after a key on the ImageWindow.
 */
public class FNTDkeyListener extends KeyAdapter {

	public void keyReleased(KeyEvent e) {
		if (!(e.getSource() instanceof ImageWindow)) return;
		ImagePlus imp = ((ImageWindow) e.getSource()).getImagePlus();
		if (imp instanceof FNTDimagePlus) ((FNTDimagePlus) imp).setOverlay();
	}
}
