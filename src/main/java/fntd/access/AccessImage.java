/*
 * Static helpers that move ImagePlus hyperstacks to and from flat double arrays and do pixelwise
 * arithmetic on them. Plane selections are arrays of 1-based slice, frame and channel indices,
 * where a single 0 stands for every index of that dimension; getSubHyperStack turns such a
 * selection into a new stack, which getPixels then flattens. Arithmetic with a scalar runs ImageJ
 * commands on a 32-bit duplicate, image-with-image arithmetic goes through ImageCalculator, and
 * subtract works plane by plane. Bad dimensions or indices are reported on the console or in a
 * dialog, and the input or null is returned in place of an exception.
 */
package fntd.access;

import fntd.Commons;
import fntd.FNTDimagePlus;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.Arrays;

/**
 * This class contains basic methods for interacting with the ImagePlus.
 * The artefacts of the ImagePlus can be obtained easily (dimensions, pixels).
 * New images can be generated easily by handing over an array with the pixels.
 *
 */
public class AccessImage {

	/**
	 * Scales the image by the given factor.
	 * @param factor
	 * @return
	 */
	public static ImagePlus scale(ImagePlus imp, double factor){
		// Rescale the original image

		int newWidth  = (int) Math.round(imp.getWidth() * factor);
		int newHeight = (int) Math.round(imp.getHeight() * factor);

		ImageStack is2 = new ImageStack(newWidth, newHeight);
		for (int i=0; i<imp.getStackSize(); i++) {
			// Moves the source image's current slice, so its position is left on the last plane.
			imp.setSlice(i+1);
			// Resizing with only a width keeps the aspect ratio, so the height follows it; e.g. a
			// 100x50 plane with factor 1.5 becomes 150x75.
			ImageProcessor ic = imp.getProcessor().resize(newWidth);
			is2.addSlice(ic);
		}
		ImagePlus resImp = new ImagePlus(imp.getTitle() + "_scaled", is2);
		// The new stack starts as a plain stack, so the source's channel, slice and frame layout
		// is set again.
		resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());

		return resImp;
	}
	
	
	/**
	 * Creates an array where 
	 * size[0]=width
	 * size[1]=height
	 * size[2]=nSlices
	 * size[3]=nFrames
	 * size[4]=nChannels 
	 * @param imp
	 * @return
	 */
	public static int[]  getSizes(FNTDimagePlus fimp) {return getSizes((ImagePlus) fimp);}
	/**
	 * The order differs from ImagePlus.getDimensions, which puts channels third; here channels
	 * come last.
	 */
	public static int[]  getSizes(ImagePlus imp) {
		int[] size = new int[5];
		size[0] = imp.getWidth();
		size[1] = imp.getHeight();
		size[2] = imp.getNSlices();
		size[3] = imp.getNFrames();
		size[4] = imp.getNChannels(); 
		return size;
	}

	/**
	 * Flattens the selected planes one after another, each row by row: pixel (x,y) of plane i goes
	 * to i*width*height + y*width + x, e.g. x=2, y=1 in plane 1 of a 4x3 stack lands at 12+4+2=18.
	 */
	public static double[] getPixels(ImagePlus imp, int[] slices, int[] frames, int[] channels) {		 
		ImagePlus subImp = getSubHyperStack(imp, slices, frames, channels);

		ImageStack imageStack = subImp.getImageStack();

		double[] pixels = new double[subImp.getWidth() * subImp.getHeight() *
		                             imageStack.getSize()];
		for (int i=0; i<imageStack.getSize(); i++){ 
			switch(subImp.getType()){
			case ImagePlus.GRAY8:
				ByteProcessor byteProcessor = (ByteProcessor)imageStack.getProcessor(i+1);

				for(int iX=0; iX<subImp.getWidth(); iX++)
					for(int iY=0; iY<subImp.getHeight(); iY++) {
						pixels[i * subImp.getWidth() * subImp.getHeight() +
						       iY * subImp.getWidth() + iX] = byteProcessor.getPixelValue(iX, iY);
					}
				break;
			case ImagePlus.GRAY16:
				ShortProcessor shortProcessor = (ShortProcessor)imageStack.getProcessor(i+1);

				for(int iX=0; iX<subImp.getWidth(); iX++)
					for(int iY=0; iY<subImp.getHeight(); iY++) {
						pixels[i * subImp.getWidth() * subImp.getHeight() +
						       iY * subImp.getWidth() + iX] = shortProcessor.getPixelValue(iX, iY);
					}
				break;
			case ImagePlus.GRAY32:
				FloatProcessor floatProcessor = (FloatProcessor)imageStack.getProcessor(i+1);

				for(int iX=0; iX<subImp.getWidth(); iX++)
					for(int iY=0; iY<subImp.getHeight(); iY++) {
						pixels[i * subImp.getWidth() * subImp.getHeight() +
						       iY * subImp.getWidth() + iX] = floatProcessor.getPixelValue(iX, iY);
					}
				break;
			// Color planes give one packed 0xRRGGBB integer per pixel rather than a gray value;
			// e.g. r=1, g=2, b=3 gives 65536+512+3=66051.
			case ImagePlus.COLOR_RGB:
				ColorProcessor colorProcessor =
					(ColorProcessor)imageStack.getProcessor(i+1);

				int nX =
					subImp.getWidth();

				int nY =
					subImp.getHeight();

				byte[] red = new byte[nX * nY];
				byte[] green = new byte[nX * nY];
				byte[] blue = new byte[nX * nY];

				colorProcessor.getRGB(red, green, blue);

				// pack the channels into one packed RGB value per pixel
				for (int j=0; j < nX * nY; j++) {
					// Masking with 0xff undoes Java's signed bytes, so 200 stays 200 instead of
					// becoming -56.
					int r = (red[j] & 0xff) << 16;
					int g = (green[j] & 0xff) << 8;
					int b = (blue[j] & 0xff) << 0;

					pixels[i * nX * nY + j] = (r+g+b);
				}

				break;
			}
		}
		return pixels;
	}

	/**
	 * With the create keyword ImageCalculator returns a new 32-bit result over the whole stack, so
	 * neither input is changed.
	 */
	public static ImagePlus add(ImagePlus a, ImagePlus b) {
		return new ImageCalculator().run("Add create 32-bit stack", a, b);
	}

	/**
	 * Works on a duplicate converted to 32-bit, so the input is untouched and sums are not clipped
	 * to an 8- or 16-bit range.
	 */
	public static ImagePlus add(ImagePlus a, double b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c,"32-bit", "");
		IJ.run(c,"Add...", "value=" + Double.toString(b) + " stack");
		return c;
	}

	/**
	 * Subtracts plane by plane into float planes, and returns null unless width, height, slices,
	 * frames and channels all match.
	 */
	public static ImagePlus subtract(ImagePlus a, ImagePlus b) {

		// Without an ImageJ GUI instance, messages and progress go to the console instead of
		// dialogs and the status bar.
		boolean silent = (IJ.getInstance() == null);

		int nX = a.getWidth();
		int nY = a.getHeight();
		int nSlices = a.getNSlices();
		int nFrames = a.getNFrames();
		int nChannels = a.getNChannels();

		if (nX!= b.getWidth() ||
				nY!= b.getHeight() ||
				nSlices!= b.getNSlices() ||
				nFrames!= b.getNFrames() ||
				nChannels!= b.getNChannels() ) {

			if (silent)
				System.out.println("Subtract: image dimensions do not match," +
				" return nothing.");
			else
				IJ.showMessage("Subtract: image dimensions do not match," +
				" return nothing.");
			return null;
			}

		ImageStack resIms = new ImageStack(nX,nY);
		int total = nSlices * nFrames * nChannels;
		double prog = 0;

		if (silent) System.out.println("SUBSTRACTING BACKGROUND");
		else	IJ.showStatus("SUBSTRACTING BACKGROUND");

		for (int i=0; i<nChannels; i++)
			for (int j=0; j<nFrames; j++)
				for (int k=0; k<nSlices; k++) {

					if (silent)	FNTDprogress.updateProgress(prog / total);
					else	IJ.showProgress(prog / total);

					prog++;

					// Both images are set to the same channel, slice and frame before their
					// current processors are read.
					a.setPosition(i+1, k+1, j+1);
					b.setPosition(i+1, k+1, j+1);
					ImageProcessor ip1 = a.getProcessor();
					ImageProcessor ip2 = b.getProcessor();
					FloatProcessor fp  = new FloatProcessor(nX,nY);

					for (int m=0; m<nX; m++)
						for (int n=0; n<nY; n++) {
							fp.putPixelValue(m, n, ip1.getPixelValue(m, n) -
									ip2.getPixelValue(m, n));
						}
					resIms.addSlice(fp);
				}

		// Completes the console bar; FNTDprogress draws nothing when a GUI instance exists.
		FNTDprogress.updateProgress(1);

		// Ends the line that the carriage-return progress bar kept overwriting.
		System.out.println("");
		ImagePlus resImp = new ImagePlus("Result of" + a.getTitle() + "-" +
				b.getTitle(), resIms);
		// Planes were added with slice innermost, then frame, then channel, which is the xyztc
		// order named here.
		resImp = HyperStackConverter.toHyperStack(resImp, nChannels,	nSlices,
				nFrames, "xyztc", "grayscale");

		return resImp;
	}

	public static ImagePlus subtract(ImagePlus a, double b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c,"32-bit", "");
		IJ.run(c,"Subtract...", "value=" + Double.toString(b) + " stack");
		return c;
	}

	public static ImagePlus multiply(ImagePlus a, ImagePlus b) {
		return new ImageCalculator().run("Multiply create 32-bit stack", a, b);
	}

	public static ImagePlus multiply(ImagePlus a, double b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c,"32-bit", "");
		IJ.run(c,"Multiply...", "value=" + Double.toString(b) + " stack");
		return c;
	}
	
	/**
	 * Multiplies each stack plane by its own factor, b[i] for plane i+1; the loop runs
	 * getNSlices() times, so b needs at least that many entries.
	 */
	public static ImagePlus multiply(ImagePlus a, double[] b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c,"32-bit", "");
		ImageStack ims = c.getStack();
		for (int i=0; i<c.getNSlices(); i++) {
			ImagePlus tmpImp = new ImagePlus("tmp", ims.getProcessor(i+1));
			IJ.run(tmpImp,"Multiply...", "value=" + Double.toString(b[i]));
			ims.setProcessor(tmpImp.getProcessor(), i+1);
		}
		// The edited stack is wrapped again as a plain stack titled with _mult.
		c = new ImagePlus(a.getTitle() + "_mult", ims);
		return c;
	}

	public static ImagePlus divide(ImagePlus a, ImagePlus b) {
		return new ImageCalculator().run("Divide create 32-bit stack", a, b);
	}

	public static ImagePlus divide(ImagePlus a, double b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c,"32-bit", "");
		IJ.run(c,"Divide...", "value=" + Double.toString(b) + " stack");
		return c;
	}

	/**
	 * Divides only the selected planes of a duplicate, with the same selection and bounds rules as
	 * getSubHyperStack; on bad indices the input itself is returned. Dividing by b is done as
	 * multiplying by 1/b, e.g. b=4 scales by 0.25.
	 */
	public static ImagePlus divide(ImagePlus a, double b, int[] slices,
			int[] frames, int[] channels) {

		int[] sizes  = a.getDimensions(); 
		if (slices.length == 1 && slices[0] == 0) 
			slices = Commons.getSequence(1, sizes[3]); 
		if (frames.length == 1 && frames[0] == 0) 
			frames = Commons.getSequence(1, sizes[4]);
		if (channels.length == 1 && channels[0] == 0) 
			channels = Commons.getSequence(1, sizes[2]);

		if (Commons.getMin(slices) < 1 || Commons.getMax(slices) > sizes[3]) {
			System.out.println("Subscripts for slices out of bounds.");
			return a;
		}

		if (Commons.getMin(frames) < 1 || Commons.getMax(frames) > sizes[4]) {
			System.out.println("Subscripts for frames out of bounds.");
			return a;
		}

		if (Commons.getMin(channels) < 1 || Commons.getMax(channels) > sizes[2]){
			System.out.println("Subscripts for channels out of bounds.");
			return a;
		}

		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);

		for (int i=0; i<slices.length; i++)
			for (int j=0; j<frames.length; j++)
				for (int k=0; k<channels.length; k++) {
					c.setPosition(channels[k], slices[i], frames[j]);
					ImageProcessor ip = c.getProcessor();
					if (b != 0) ip.multiply(1.0/b);
					else {
						ip = new FloatProcessor(c.getWidth(), c.getHeight());
						c.setProcessor(ip);
					}
				}
		
		return c;
	}

	public static ImagePlus invert(ImagePlus a) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		// Inverts every plane of a copy through the ImageJ Invert command.
		IJ.run(c,"Invert", "stack");
		return c;
	}
	
	/**
	 * Any 8-bit gray image counts as binary; its pixel values are not checked.
	 */
	public static boolean isBinary(ImagePlus a) {
		return (a.getType() == ImagePlus.GRAY8); 
	}
	
	/**
	 * Reverses getPixels' layout: plane i, pixel (x,y) is read from i*width*height + y*width + x,
	 * so data needs width*height*nSlices*nFrames*nChannels values, and setDimensions lays planes
	 * out in ImageJ's channel, slice, frame order.
	 */
	public static ImagePlus asImagePlus(String title, double[] data, 
			int width, int height, int nSlices, int nFrames, int nChannels) {
		ImageStack imageStack  = new ImageStack(width, height);
		
		FloatProcessor ip = null;
		for (int i=0; i<nSlices*nFrames*nChannels; i++) {
			ip = new FloatProcessor(width, height);
			for (int iX=0; iX<width; iX++)
				for (int iY=0; iY<height; iY++) {
					ip.putPixelValue(iX, iY, 
						data[i * height * width + iY * width + iX]);
				}
			imageStack.addSlice(ip);
		}
		
		ImagePlus resImp = new ImagePlus(title, imageStack);
		resImp.setOpenAsHyperStack(true);
		resImp.setDimensions(nChannels, nSlices, nFrames);
		
		return resImp;
	}

	public static ImagePlus getSubHyperStack(
			FNTDimagePlus fimp, int[] slices, int[] frames, int[] channels) {
		return getSubHyperStack((ImagePlus) fimp, slices, frames, channels);		
	}
	
	/**
	 * Builds a new stack from the planes picked by every combination of the given slice, frame and
	 * channel indices.
	 */
	public static ImagePlus getSubHyperStack(
			ImagePlus imp, int[] slices, int[] frames, int[] channels) {
		
		// getDimensions gives width, height, channels, slices, frames, hence sizes[3] for slices,
		// sizes[4] for frames and sizes[2] for channels.
		int[] sizes  = imp.getDimensions(); 
		// A single 0 stands for all indices of that dimension and is replaced by
		// Commons.getSequence(1, n).
		if (slices.length == 1 && slices[0] == 0) 
			slices = Commons.getSequence(1, sizes[3]); 
		if (frames.length == 1 && frames[0] == 0) 
			frames = Commons.getSequence(1, sizes[4]);
		if (channels.length == 1 && channels[0] == 0) 
			channels = Commons.getSequence(1, sizes[2]);

		// On any index outside 1..n the original image is returned, not a copy.
		if (Commons.getMin(slices) < 1 || Commons.getMax(slices) > sizes[3]) {
			System.out.println("Subscripts for slices out of bounds.");
			return imp;
		}

		if (Commons.getMin(frames) < 1 || Commons.getMax(frames) > sizes[4]) {
			System.out.println("Subscripts for frames out of bounds.");
			return imp;
		}

		if (Commons.getMin(channels) < 1 || 
				Commons.getMax(channels) > sizes[2]){
			System.out.println("Subscripts for channels out of bounds.");
			return imp;
		}

		ImageStack ims = imp.getImageStack();

		boolean[] keep = new boolean[ims.getSize()];
		Arrays.fill(keep, false);

		for (int i=0; i<slices.length; i++)
			for (int j=0; j<frames.length; j++)
				for (int k=0; k<channels.length; k++) {
					// getStackIndex is 1-based, hence the -1; an index repeated in an array just
					// sets the same flag again.
					keep[imp.getStackIndex(channels[k], slices[i], frames[j])-1]
					= true;
				}

		ImageStack resIms = new ImageStack(imp.getWidth(), imp.getHeight());
		// Kept planes follow the source stack's order, not the order of the index arrays.
		for (int i=0; i<ims.getSize(); i++) {
			if (keep[i]) {
				resIms.addSlice(ims.getProcessor(i+1));
			}
		}

		ImagePlus resImp = new ImagePlus("SubHyperStack of " + imp.getTitle(), 
				resIms);
		resImp.setOpenAsHyperStack(true);
		// Dimensions come from the array lengths, so their product equals the kept plane count
		// only when no array holds a duplicate index.
		resImp.setDimensions(channels.length, slices.length, frames.length);
		
		return resImp;
	}
}
