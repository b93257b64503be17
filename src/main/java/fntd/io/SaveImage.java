package fntd.io;

import ij.ImagePlus;
import ij.io.FileSaver;

/**
 * Writes images to files.
 */
public class SaveImage {

	/**
	 * Writes imp as a TIFF file to path.
	 * @return true where the file was written
	 */
	public static boolean saveTIFF(ImagePlus imp, String path) {
		return new FileSaver(imp).saveAsTiff(path);
	}
}
