/*
 * Checks both failures of OpenImage.open: a path with no file gives FileNotFoundException, and a
 * text file ImageJ cannot read gives IOException.
 */
package fntd.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenImageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(expected = FileNotFoundException.class)
	public void missingFileIsRefused() throws IOException {
		OpenImage.open(new File(folder.getRoot(), "missing.tif").getPath());
	}

	@Test(expected = IOException.class)
	public void fileThatImageJCannotOpenIsRefused() throws IOException {
		// The file exists, so the failure must come from ImageJ's Opener returning null.
		File notes = folder.newFile("notes.xyz");
		FileWriter writer = new FileWriter(notes);
		writer.write("no image here");
		writer.close();
		OpenImage.open(notes.getPath());
	}
}
