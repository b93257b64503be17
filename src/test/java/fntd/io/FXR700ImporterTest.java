package fntd.io;

import ij.ImagePlus;
import ij.Macro;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class FXR700ImporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// 2 x 1 detectors, 2 x 1 tiles, 3 slices; image k of a channel is 3 x 2 with rows k and k+0.5 (re: 100+k)
	private String folder(int nImages) throws IOException {
		File dir = tmp.newFolder();
		write(new File(dir, "Configuration.ini"), "det in x = \"2\"\ndet in y = \"1\"\nx fields = \"2\"\ny fields = \"1\"\nz fields = \"3\"\n");
		for (int k = 0; k < nImages; k++) {
			write(new File(dir, String.format("2015_%09dfl.txt", k)), k + " " + k + " " + k + "\n" + (k + 0.5) + " " + (k + 0.5) + " " + (k + 0.5) + "\n");
			write(new File(dir, String.format("2015_%09dre.txt", k)), (100 + k) + " " + (100 + k) + " " + (100 + k) + "\n" + (100.5 + k) + " " + (100.5 + k) + " " + (100.5 + k) + "\n");
		}
		return dir.getPath();
	}

	private static void write(File f, String text) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	// value at pixel (0, 0) of channel c, slice z, tile t (1-based) of a detector image
	private static float value(ImagePlus imp, int c, int z, int t) {
		return imp.getStack().getProcessor(imp.getStackIndex(c, z, t)).getf(0, 0);
	}

	@Test
	public void runSilentReadsDetectorsAndCutsToDimensions() throws IOException {
		ImagePlus[] more = FXR700Importer.runSilent(folder(13));
		assertEquals(2, more.length);
		assertEquals(3, more[1].getWidth());
		assertEquals(2, more[1].getHeight());
		assertEquals(3, more[1].getNSlices());
		assertEquals(2, more[1].getNFrames());
		// flipped vertically: row 0 holds the file's last row
		assertEquals(0.5f, value(more[0], 1, 1, 1), 0);
		assertEquals(11.5f, value(more[1], 1, 3, 2), 0);

		assertEquals(1, FXR700Importer.runSilent(folder(7)).length);
	}

	@Test
	public void runWithReflectedLightGivesTwoChannelsPerDetector() throws Exception {
		final String dir = folder(12);
		final ImagePlus[][] result = new ImagePlus[1][];
		Thread t = new Thread(new Runnable() {
			public void run() {
				result[0] = FXR700Importer.run();
			}
		}, "Run$_FXR700ImporterTest");
		// answers the DirectoryChooser ("select") and leaves every checkbox of the dialog unchecked
		Macro.setOptions(t, "select=[" + dir + "]");
		t.start();
		t.join();
		assertEquals(2, result[0].length);
		for (int d = 0; d < 2; d++) {
			assertEquals(2, result[0][d].getNChannels());
			assertEquals(3, result[0][d].getNSlices());
			assertEquals(2, result[0][d].getNFrames());
		}
		assertEquals(6.5f, value(result[0][1], 1, 1, 1), 0);
		assertEquals(105.5f, value(result[0][0], 2, 3, 2), 0);
		assertEquals(111.5f, value(result[0][1], 2, 3, 2), 0);
	}
}
