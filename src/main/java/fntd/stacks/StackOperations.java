/*
 * Rearranges and rescales ImageJ stacks. The tiling methods copy slices into grid cells of a
 * larger float canvas through ImageJ's Copy and Paste commands, and untile cuts a grid back into
 * slices. imagesToStack joins several images into one stack, and stackToImageFiles splits a
 * hyperstack into TIFF files. The mean and normalization methods work on 32-bit data. The tiling
 * and export methods move the source image's current position, sliceWiseMean and
 * sliceWiseNormalization convert the image they are given in place, and stackWiseNormalization
 * works on a duplicate.
 */
package fntd.stacks;

import fntd.io.SaveImage;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.io.File;

public class StackOperations {

	// Creates tiled stack from ImagePlus object without HyperStack dimensions
	public static ImagePlus tileZXYTC(int nX, int nY, int nZ, int nT, int nC, ImagePlus imp){
		// Expects a flat stack ordered with z fastest, then tile column, tile row, frame and
		// channel, and returns null unless nX*nY*nZ*nT*nC equals the slice count. The output has
		// nZ*nT*nC slices of nX*dX by nY*dY, and the ImageJ clipboard is overwritten.
		IJ.showStatus("Tiling stack.");
		int dX = imp.getWidth();
		int dY = imp.getHeight();
		
		int nSlices = imp.getNSlices();
		if (nX*nY*nZ*nT*nC != nSlices) return null;
		ImageStack resIms = new ImageStack(nX*dX, nY*dY);
				
		for(int iC = 0; iC < nC; iC ++){
			for(int iT = 0; iT < nT; iT ++){				
				for(int iZ = 0; iZ < nZ; iZ++){
					// at which slice are we now
					int baseIndex = 1 + iC*nT*nZ*nY*nX + iT*nZ*nY*nX + iZ; 
					
					// create temporary ImagePlus to hold tiled stack
					ImagePlus tmpImp = new ImagePlus("tmp", new FloatProcessor(nX*dX, nY*dY));
					IJ.showProgress(baseIndex, nSlices);
					
					// enumerate over tiles
					for(int iY = 0; iY < nY; iY++){
						for(int iX = 0; iX < nX; iX++){
							
							// copy current area; tiles of one position are nZ slices apart
							imp.setSlice(baseIndex + nZ*(iY*nX + iX));
							// With nX=2, nY=2, nZ=3 and one frame and channel, iZ=1 gives
							// baseIndex 2, and the tile at iX=1, iY=1 comes from slice 2 + 3*3 =
							// 11.
							IJ.run(imp, "Copy", "");
							
							// paste it into tmp to the right place
							tmpImp.setRoi(iX*dX, iY*dY, dX, dY);
							IJ.run(tmpImp, "Paste", "");
						}
					}
					// aggregate current slice to stack 
					resIms.addSlice(tmpImp.getProcessor());
				}
			}
		}
		IJ.showStatus("Done.");
		return new ImagePlus(imp.getTitle() + " - tiled", resIms);
	}
	
	// img - HyperStack or regular 3D stack
	public static ImagePlus tileXYZ(int nX, int nY, ImagePlus imp){
		// Treats z slices as the tiles of a grid filled row by row while keeping channels and
		// frames apart; a plain stack counts as one channel and one frame.
		boolean isHyperStack = imp.isHyperStack();
		int nSlices;
		int nFrames;
		int nChannels;
		if (isHyperStack){
			nSlices = imp.getNSlices();
			nFrames = imp.getNFrames();
			nChannels = imp.getNChannels();
		} else {
			nSlices = imp.getNSlices();
			nFrames = 1;
			nChannels = 1;
		}
		int dX = imp.getWidth();
		int dY = imp.getHeight();
		
		ImageStack resIms = new ImageStack(nX*dX, nY*dY);
		
		int curSliceNumber;
		int totalSliceNumber = nSlices*nFrames*nChannels;
		
		for(int iC = 0; iC < nChannels; iC++){
			for(int iF = 0; iF < nFrames; iF++){	
				for(int iZ = 0; iZ < nSlices/(nX*nY); iZ++){
					// at which slice are we now
					curSliceNumber = iC*nFrames*nSlices + iF*nSlices + iZ;
					IJ.showProgress(curSliceNumber, totalSliceNumber);
					IJ.showStatus("Tiling stack.");
					
					// create temporary ImagePlus to hold tiled slice
					ImagePlus tmpImp = new ImagePlus("tmp", new FloatProcessor(nX*dX, nY*dY));
					
					// copy each area to tmp
					for(int iY = 0; iY < nY; iY++){
						for(int iX = 0; iX < nX; iX++){
							// copy current area
							imp.setPosition(iC+1, iZ*nX*nY + nX*iY + iX + 1 , iF + 1);
							IJ.run(imp, "Copy", "");
							
							// paste it into tmp to the right place
							tmpImp.setRoi(iX*dX, iY*dY, dX, dY);
							IJ.run(tmpImp, "Paste", "");
						}
					}
					// aggregate current slice to stack
					resIms.addSlice(tmpImp.getProcessor());
				}
			}	
		}
		IJ.showStatus("Done.");
		if (isHyperStack)
			//if struct changes, change s dimensions also
			return HyperStackConverter.toHyperStack(new ImagePlus(imp.getTitle() + " - tiled", resIms), nChannels, nSlices/(nX*nY), nFrames, "xyztc", "grayscale");
		else 
			return new ImagePlus(imp.getTitle() + " - tiled", resIms);
	}
	
	/**
	 * Cuts the current slice of imp into nX*nY rectangles of dX by dY, top row first and left to
	 * right within a row, and stacks them in that order; the last rectangle stays as imp's ROI.
	 */
	public static ImagePlus untile(int nX, int nY, int dX, int dY, ImagePlus imp){
		
		ImageStack resIms = new ImageStack(dX, dY);
		
		for(int iY = 0; iY < nY; iY++){
			for(int iX = 0; iX < nX; iX++){
				// copy current roi
				imp.setRoi(iX*dX, iY*dY, dX, dY);
				
				// paste it in new stack
				resIms.addSlice(new Duplicator().crop(imp).getProcessor());
			}
		}
		return new ImagePlus(imp.getTitle() + "_stack", resIms);
	}
	
	// Merges array of images in one
	public static ImagePlus imagesToStack(ImagePlus[] imgs){
		// Check if widths and heights of images are the same
		int width = imgs[0].getWidth();
		// An empty array fails at imgs[0], and mismatched sizes print a message and return null;
		// otherwise all slices are appended in array order.
		int height = imgs[0].getHeight();
		if (imgs.length > 1)
			for(int i = 1; i < imgs.length; i++)
				if ((imgs[i].getWidth() != width) | (imgs[i].getHeight() != height)){
					System.out.println("Images do not have the same width/height.");
					return null;
				}
		
		ImageStack is = new ImageStack(width, height);
		for(int i = 0; i < imgs.length; i++){
			ImageStack curIs = imgs[i].getImageStack();
			for(int j = 0; j < curIs.getSize(); j++)
				is.addSlice(curIs.getProcessor(j+1));
		}
			
		return new ImagePlus(imgs[0].getTitle() + "ff." , is);
	}
	
	// creates a new image out of a stack and saves it as tif image
	public String[] stackToImageFiles(ImagePlus img, String path, String filePrefix){
		// get stack info
		int nSlices = img.getNSlices();
		// Needs an instance, unlike the other methods. It returns file names relative to path in
		// the order they were written; channel 1, frame 2, slice 3 gets the suffix
		// _c001_f002_s003.
		int nFrames = img.getNFrames();
		int nChannels = img.getNChannels();	
		
		// get total image number
		String[] fileNames = new String[nSlices * nFrames * nChannels];
		// counter
		int currentImageNo = 0;
		
		// iterate
		for(int i = 0; i < nChannels; i++){
			for(int j = 0; j < nFrames; j++){
				for(int k = 0; k < nSlices; k++){
					// get current processor of standard stack
					img.setPosition(i + 1, k + 1, j + 1);
					ImageProcessor tmpIP = img.getProcessor();
					
					// create new ImagePlus from the processor
					String suffix = String.format("_c%03d_f%03d_s%03d", i + 1, j + 1, k + 1);
					ImagePlus tmpImg = new ImagePlus(img.getTitle() + suffix, tmpIP);
					
					// save to TIFF
					fileNames[currentImageNo] = filePrefix + suffix + ".tif";
					SaveImage.saveTIFF(tmpImg, path + File.separator + fileNames[currentImageNo++]);
				}
			}
		}
		return fileNames;
	}
	
	// Returns array of mean values of slices AFTER converting image to grayscale 32-bit (float)
	public static double[][][] sliceWiseMean(ImagePlus imp){
		// Converts imp itself to 32-bit before measuring, so the caller's image changes; the
		// result is indexed by slice, frame and channel, all zero-based.
		double [][][] means = new double[imp.getNSlices()][imp.getNFrames()][imp.getNChannels()];
		
		ImageConverter ic = new ImageConverter(imp);
		ic.convertToGray32();
		
		for(int i = 0; i < imp.getNSlices(); i++){
			for (int j = 0; j < imp.getNFrames(); j++){
				for(int k = 0; k < imp.getNChannels(); k++){					
					imp.setPosition(k + 1, i + 1, j + 1);
					means[i][j][k] = imp.getProcessor().getStatistics().mean;
				}
			}
		}
		
		return means;	
	}
	
	// Divide each slice by its mean value (do not use with ZSections)
	public static ImagePlus sliceWiseNormalization(ImagePlus imp){	
		// Converts imp in place and divides the pixel arrays taken from its stack, so imp's pixels
		// change too; only the first getNSlices() stack images are visited.
		ImageConverter ic = new ImageConverter(imp);
		ic.convertToGray32();
		
		ImageStack ims = imp.getStack();
		ImageStack resIms = new ImageStack(imp.getWidth(), imp.getHeight());
		
		for(int i = 0; i < imp.getNSlices(); i++){
			float curMean = (float) ims.getProcessor(i+1).getStatistics().mean; 
			float [] curPixels = (float[]) ims.getProcessor(i+1).getPixels();
			for(int j = 0; j < curPixels.length; j++){
				curPixels[j] /= curMean;
			}
			FloatProcessor newFP = new FloatProcessor(imp.getWidth(), imp.getHeight(), curPixels);
			resIms.addSlice(newFP);
		}
		return new ImagePlus(imp.getTitle() + "SliceWiseNormalized", resIms);
	}
	
	// Depth normalization - scale each slice to the mean value of the whole stack
	// Reference, 1 = first slice, => 0 = no reference
	public static ImagePlus stackWiseNormalization(ImagePlus imp, int refSliceIndex){	
		// For each channel and frame the target is the average of the slice means, or the
		// reference slice's mean, and each slice is multiplied by target over its own mean; slice
		// means 10, 20 and 30 give target 20 and factors 2, 1 and 0.667.
		if ((refSliceIndex < 0) || (refSliceIndex > imp.getNSlices())) refSliceIndex = 0;
		// Status messages are skipped when no ImageJ main window exists.
		boolean silent = IJ.getInstance() == null;
		Duplicator dp = new Duplicator();
		ImagePlus resImp = dp.run(imp);
		ImageConverter ic = new ImageConverter(resImp);
		ic.convertToGray32();
		
		
		int nChannels = resImp.getNChannels();
		int nFrames = resImp.getNFrames();
		int nSlices = resImp.getNSlices();		
		double stackMean, sliceMean;
		for(int k = 0; k < nChannels; k++){
			for (int j = 0; j < nFrames; j++){
				if(!silent) IJ.showStatus("Processing stack " + (k*nFrames + j + 1) + " of " + nChannels*nFrames);
				if (refSliceIndex == 0){
					// Calculates mean of all slices
					stackMean = 0;
					// first iterate over slices and get mean
					for(int i = 0; i < nSlices; i++){
						resImp.setPosition(k+1, i+1, j+1);
						stackMean += resImp.getProcessor().getStatistics().mean;
					}
					// Averages the per-slice means, which equals the pixel mean here because all
					// slices have the same size.
					stackMean /= nSlices;
				} else {
					// take mean of the reference slice
					resImp.setPosition(k+1, refSliceIndex, j+1);
					stackMean = resImp.getProcessor().getStatistics().mean;
				}
				// iterate over slices and normalize them by means
				for(int i = 0; i < nSlices; i++){
					resImp.setPosition(k+1, i+1, j+1);
					sliceMean = resImp.getProcessor().getStatistics().mean;
					// A slice with mean 0 is left unscaled rather than divided by zero.
					if (sliceMean != 0)
						resImp.getProcessor().multiply(stackMean/sliceMean);
				}
				
			}
		}

		resImp.setTitle(imp.getTitle() + " - stackwise normalized");
		return resImp;
	}
	
}
