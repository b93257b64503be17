package fntd.access;

import fntd.FNTDimagePlus;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * On the ImageCanvas, this listener takes the wheel's events away from the ImageWindow:
 * it hands them on to the window, which steps through the planes, and then puts on the
 * overlay of the plane shown.
 */
public class FNTDmouseWheelListener implements MouseWheelListener {

	FNTDimagePlus fimp;

	public FNTDmouseWheelListener(FNTDimagePlus fimp) {
		this.fimp = fimp;
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		fimp.getWindow().mouseWheelMoved(e);
		fimp.setOverlay();
	}
}
