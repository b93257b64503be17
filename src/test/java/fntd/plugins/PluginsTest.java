/*
 * Runs three plugins as ImageJ runs them: NormalizeStacks_ and SubtractBackground_ through
 * IJ.runPlugIn with macro options answering their dialogs, and ParticleTracker on a thread of its
 * own while the test fills in and clicks its dialogs. Results are found by window title or ID, and
 * closeAll shuts every window after each test so that titles do not clash.
 */
package fntd.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.NonBlockingGenericDialog;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.After;
import org.junit.Test;

public class PluginsTest {

	/** Runs a plugin as a macro does, its dialog answered by the options. */
	static void runPlugIn(String className, String options) {
		Thread thread = Thread.currentThread();
		// ImageJ hands macro options to a dialog only on threads whose name starts with "Run$_",
		// so the prefix is added once.
		if (!thread.getName().startsWith("Run$_")) thread.setName("Run$_" + thread.getName());
		Macro.setOptions(options);
		IJ.runPlugIn(className, "");
		// Clearing the options keeps them from answering a later dialog.
		Macro.setOptions(null);
	}

	@After
	public void closeAll() {
		WindowManager.closeAllWindows();
	}

	@Test
	public void normalizeStacksScalesEverySliceToTheReferenceMean() {
		ImageStack stack = new ImageStack(8, 8);
		for (int level : new int[] {10, 20, 40}) {
			FloatProcessor fp = new FloatProcessor(8, 8);
			fp.set(level);
			stack.addSlice(fp);
		}
		new ImagePlus("depth", stack).show();
		// Slice 2 has mean 20, so the slices at 10, 20 and 40 are scaled by 2, 1 and 0.5 to 20
		// each.
		runPlugIn("fntd.plugins.NormalizeStacks_", "reference=2");
		ImagePlus res = WindowManager.getImage("depth - stackwise normalized");
		assertEquals(ImagePlus.GRAY32, res.getType());
		for (int i = 1; i <= 3; i++)
			assertEquals(20, res.getStack().getProcessor(i).getf(4, 4), 1e-4);
	}

	@Test
	public void subtractBackgroundKeepsSpotsAndNegativeValues() {
		ShortProcessor sp = new ShortProcessor(40, 40);
		sp.set(100);
		sp.set(20, 20, 1000);
		sp.set(5, 5, 50);
		ImageStack stack = new ImageStack(40, 40);
		stack.addSlice(sp);
		stack.addSlice(sp.duplicate());
		new ImagePlus("fntd", stack).show();
		// "show" checks the box that also shows the background, whose title is "Background of"
		// joined directly to the image's title.
		runPlugIn("fntd.plugins.SubtractBackground_", "sliding=15 show");
		ImagePlus res = WindowManager.getImage("Background subtracted fntd");
		assertTrue(WindowManager.getImage("Background offntd") != null);
		// Checking slice 2 shows that the plugin works on a slice other than the current first
		// one.
		res.setSlice(2);
		assertEquals(900, res.getProcessor().getPixelValue(20, 20), 5);
		// 50 - 100 = -50 survives, so the result is not clipped at 0 as a 16-bit plane would be.
		assertEquals(-50, res.getProcessor().getPixelValue(5, 5), 5);
		assertEquals(0, res.getProcessor().getPixelValue(30, 30), 5);
	}

	/** Waits for a shown dialog with this title other than the old one. */
	static GenericDialog dialog(String title, Window old) throws InterruptedException {
		// Polls every 50 ms without end; the test's timeout is what bounds the wait.
		while (true) {
			for (Window w : Window.getWindows())
				if (w != old && w.isVisible() && w instanceof GenericDialog
						&& title.equals(((GenericDialog) w).getTitle()))
					return (GenericDialog) w;
			Thread.sleep(50);
		}
	}

	/** Clicks the button with this label as a person would. */
	static void press(Container c, String label) {
		// The event is posted to the system event queue as a click would be, and the search
		// recurses because buttons can sit inside nested panels.
		for (Component b : c.getComponents())
			if (b instanceof Button && label.equals(((Button) b).getLabel().trim()))
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
						new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
			else if (b instanceof Container)
				press((Container) b, label);
	}

	@Test(timeout = 60000)
	public void particleTrackerShowsTracksUntilCancelled() throws Exception {
		ImageStack stack = new ImageStack(40, 40);
		for (int z = 0; z < 3; z++) {
			FloatProcessor fp = new FloatProcessor(40, 40);
			for (int y = 0; y < 40; y++)
				for (int x = 0; x < 40; x++) {
					// Two Gaussian spots at rows 12 and 28, on a level of 10, shift four pixels
					// right per slice.
					double dx = x - 10 - 4 * z;
					fp.setf(x, y, (float) (10 + 1000 * (Math.exp(-(dx * dx + (y - 12) * (y - 12)) / 4.5)
							+ Math.exp(-(dx * dx + (y - 28) * (y - 28)) / 4.5))));
				}
			stack.addSlice(fp);
		}
		ImagePlus imp = new ImagePlus("spots", stack);
		imp.show();
		Thread run = new Thread(new Runnable() {
			public void run() { new ParticleTracker().run(""); }
		});
		run.start();
		// The fields and the checkbox are picked by their position in the dialog; the preference
		// checks below show field 0 is the radius and field 14 the track length.
		GenericDialog gd = dialog("Particle Tracker", null);
		((TextField) gd.getNumericFields().get(0)).setText("2");
		((TextField) gd.getNumericFields().get(2)).setText("1");
		((TextField) gd.getNumericFields().get(14)).setText("3");
		((Checkbox) gd.getCheckboxes().get(0)).setState(false);
		press(gd, "Terms of use");
		// The terms of use open a dialog of their own, which is closed before OK is pressed on the
		// main dialog.
		press(dialog("Terms of Use", null), "OK");
		press(gd, "OK");
		GenericDialog again = dialog("Particle Tracker", gd);
		// After OK the tracker opens a second, non-blocking dialog of the same title, which stays
		// until Cancel while the tracks are shown.
		assertTrue(again instanceof NonBlockingGenericDialog);
		ImagePlus res = WindowManager.getImage(WindowManager.getIDList()[1]);
		assertEquals("spots", res.getTitle());
		int lines = 0;
		for (Roi roi : res.getOverlay().toArray())
			if (roi instanceof Line) lines++;
		// Two tracks of three spots each give two line segments apiece.
		assertEquals(4, lines);
		assertEquals(2, Prefs.getInt(".FNTD.rad", 0));
		assertEquals(3, Prefs.getInt(".FNTD.track_length", 0));
		// the test run keeps its preferences in its working folder, away from the user's
		assertTrue(Prefs.getPrefsDir().startsWith(new File("").getAbsolutePath()));
		press(again, "Cancel");
		run.join(10000);
		// join waits at most 10 s, and the thread must have ended once Cancel closed the dialog.
		assertFalse(run.isAlive());
	}
}
