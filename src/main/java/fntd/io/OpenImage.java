package fntd.io;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens any image file that ImageJ reads, a .zip holding a TIFF included.
 */
public class OpenImage {

	public static ImagePlus open(String path)
	throws FileNotFoundException, IOException {
		if (!new File(path).isFile())
			throw new FileNotFoundException("File not found: " + path);
		ImagePlus imp = new Opener().openImage(path);
		if (imp == null)
			throw new IOException("ImageJ cannot open " + path);
		return imp;
	}
}
