package fntd.access;

import fntd.FNTDimagePlus;

import ij.gui.ScrollbarWithLabel;

import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Puts on the overlay of the plane that a slider of the stack window names.
 * The StackWindow moves to the slider's position on a thread of its own, so the plane is
 * taken from the slider and set here before its overlay.
 */
public class FNTDadjustmentListener implements AdjustmentListener {

	FNTDimagePlus fimp;

	public FNTDadjustmentListener(FNTDimagePlus fimp) {
		this.fimp = fimp;
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		int[] position = {fimp.getChannel(), fimp.getSlice(), fimp.getFrame()};
		int[] sizes = {fimp.getNChannels(), fimp.getNSlices(), fimp.getNFrames()};

		// The window holds a slider for each dimension larger than 1, in this order
		int d = -1;
		for (Component c : fimp.getWindow().getComponents()) {
			if (c instanceof ScrollbarWithLabel) {
				do d++; while (sizes[d] < 2);
				if (c == e.getSource()) break;
			}
		}
		position[d] = e.getValue();
		fimp.setPosition(position[0], position[1], position[2]);
		fimp.setOverlay();
	}
}
