/*
 * Writes a four-slice 40x40 float stack with two moving single-pixel spots as a zip, runs
 * Test.main with standard output captured, and checks both the printed log and the text that
 * Test.message returns.
 */
package fntd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.FloatProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

public class TestRunTest {

	@org.junit.Test
	public void mainOpensTheZippedStackAndTracksIt() throws Exception {
		ImageStack stack = new ImageStack(40, 40);
		for (int k = 0; k < 4; k++) {
			FloatProcessor fp = new FloatProcessor(40, 40);
			// One spot moves one pixel right per slice along row 10 and the other one pixel up per
			// slice in column 30, each at 100 on a zero background.
			fp.setf(10 + k, 10, 100);
			fp.setf(30, 25 - k, 100);
			stack.addSlice(fp);
		}
		File zip = new File("D:/workspaces/R/Stack_missing_2.zip");
		zip.getParentFile().mkdirs();
		assertTrue(new FileSaver(new ImagePlus("Stack_missing_2", stack)).saveAsZip(zip.getPath()));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The UTF-8 stream lets the log's non-ASCII farewell be compared as text, and the finally
		// block puts the real System.out back even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String log = printed.toString("UTF-8");
		// two spots in each of the four slices, kept by the run's cut-off of 3
		assertTrue(log, log.contains("Total spots found: 8") && log.contains("Tschüss, test run!"));
		assertEquals("Connection to FNTD java package established.", Test.message());
	}
}
