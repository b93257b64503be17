/*
 * Imports a directory of FXR700 image files, either text (32-bit float) or PNG, into ImageJ
 * stacks. Dimensions come from Configuration.ini and, in the interactive path, can be corrected in
 * a dialog. Files are picked by extension and by a two-letter channel code in the name ("fl" or
 * "re"), counted against the expected tiles × slices × detectors, flipped vertically and read into
 * one large stack. Depending on the options, that stack is returned as it is, stitched into a
 * single hyperstack, or split into one hyperstack per detector. All settings live in static fields
 * shared by both entry points, so `dir` must be set before readConfigFile runs.
 */
package fntd.io;

import fntd.stacks.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.DirectoryChooser;
import ij.io.Opener;
import ij.measure.ResultsTable;
import ij.plugin.HyperStackConverter;
import ij.plugin.TextReader;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class FXR700Importer {
	
	private enum DataType
	{
		/**
		 * The constant's name is compared case-insensitively with the file extension, so TXT
		 * matches ".txt".
		 */
		PNG, TXT
	}
	
	/**
	 * These statics persist between calls: the dialog is prefilled with the last values, and
	 * runSilent reuses flOnly, stitchTiles and dataType from the last interactive run or their
	 * defaults.
	 */
	private static String dir = "";
	
	private static int nX = 0;
	private static int nY = 0;
	private static int nZ = 0;
	private static int nDetectors = 0;

	private static boolean flOnly = true;
	private static boolean showList = false;
	private static boolean stitchTiles = false;
	private static boolean asStack = false;
	private static boolean silent = false;
	
	private static DataType dataType = DataType.TXT;
	
	private static ResultsTable rt = null;
	
	
	/**
	 * Returns null if the directory chooser or the dialog is cancelled. A missing or unreadable
	 * Configuration.ini only produces a message, and the dialog then starts from the previous
	 * values.
	 */
	public static ImagePlus[] run()
	{
		silent = false;
		int result = 0;
		result = getDir();
		if (result != 0) return null;
		
		result = readConfigFile();
	
		
		if (result == -1)
		{ 
			IJ.showMessage("File Configuration.ini not found - please set values manually.");
		}
		if (result == -2) IJ.showMessage("Error reading file Configuration.ini not found - please set values manually.");
		
		
		result = getOptions();
		if (result != 0) return null;
				
		rt = new ResultsTable();
	
		ImagePlus[] resImg = importFXR700Data();	
		
		if (showList)
			rt.show("File list");
	
		return resImg;	
	}
	
	
	/**
	 * Unlike run, any config error returns null here, because there is no dialog to fill in the
	 * values. The results table is reused, so its rows build up across silent calls.
	 */
	public static ImagePlus[] runSilent(String directory)
	{
		silent = true;
		showList = false;
		asStack = false;
		
		int result = 0;
		dir = directory;
		
		result = readConfigFile();
			
		if (result != 0) return null;
		
		if (rt == null)
			rt = new ResultsTable();
		
		return importFXR700Data();
	}

	
	private static int getDir()
	{
		DirectoryChooser dc = new DirectoryChooser("Select directory with FXR700 data");
		dir = dc.getDirectory();
		if (dir == null) return -1;
		return 0;
	}
	
	
	/**
	 * Each matching line contributes the text after its first '=', with quotes and spaces removed;
	 * for example `x fields = "3"` gives nX = 3. Keys that are absent leave nX, nY and nZ as they
	 * were, and leave DX or DY at 0.
	 */
	private static int readConfigFile()
	{
		try (BufferedReader cfReader = new BufferedReader(new FileReader(dir + File.separator + "Configuration.ini")))
		{
			String aLine;
			
			int DX = 0;
			int DY = 0;
			
			String[] parts;
			while ((aLine = cfReader.readLine()) != null)
			{
				if (aLine.startsWith("det in x"))
				{
					//DX found
					parts = aLine.split("=");
					DX = Integer.parseInt(parts[1].replace("\"", "").replace(" ", ""));
				}
				if (aLine.startsWith("det in y"))
				{
					//DY found
					parts = aLine.split("=");
					DY = Integer.parseInt(parts[1].replace("\"", "").replace(" ", ""));
				}
				if (aLine.startsWith("x fields"))
				{
					//nX found
					parts = aLine.split("=");
					nX = Integer.parseInt(parts[1].replace("\"", "").replace(" ", ""));
				}
				if (aLine.startsWith("y fields"))
				{
					//nY found
					parts = aLine.split("=");
					nY = Integer.parseInt(parts[1].replace("\"", "").replace(" ", ""));
				}
				if (aLine.startsWith("z fields"))
				{
					//nZ found
					parts = aLine.split("=");
					nZ = Integer.parseInt(parts[1].replace("\"", "").replace(" ", ""));
				}
				
				
			}
			// For example, 2 detectors in x and 2 in y give 4.
			nDetectors = DX*DY;
			return 0;	
		} 
		catch (FileNotFoundException ex) 
		{
			return -1;
		} 
		catch (IOException ex) 
		{
			return -2;
		}
	}
	
	
	/**
	 * GenericDialog returns values by position, so the getNext calls must follow the same order as
	 * the add calls.
	 */
	private static int getOptions()
	{
		String[] choices = new String[] {"Text files, 32bit float", "PNG images, 8/16bit integer"};
		
		GenericDialog gd = new GenericDialog("Import FXR700 data");
		gd.addNumericField("Number of tiles in x:  ", nX, 0);
		gd.addNumericField("Number of tiles in y:  ", nY, 0);
		gd.addNumericField("Number of slices in z: ", nZ, 0);
		gd.addNumericField("Number of detectors:   ", nDetectors, 0);
		gd.addChoice("Data type", choices, choices[0]);
		gd.addCheckbox("Read fluorescence channel only", flOnly);
		gd.addCheckbox("Stitch tile (and use frame dimension for detectors)", stitchTiles);
		gd.addCheckbox("Show file list", showList);
		gd.addCheckbox("Return images as stack rather than hyperstack", asStack);
		
		gd.showDialog();
		if (gd.wasCanceled())
			return -1;
		nX = (int)gd.getNextNumber();
		nY = (int)gd.getNextNumber();
		nZ = (int)gd.getNextNumber();
		nDetectors = (int)gd.getNextNumber();
		String choice = gd.getNextChoice();
		dataType = ((choice.equalsIgnoreCase(choices[0]))?
				DataType.TXT : DataType.PNG);
		flOnly = gd.getNextBoolean();
		stitchTiles = gd.getNextBoolean();
		showList = gd.getNextBoolean();
		asStack = gd.getNextBoolean();
		
	
		return 0;
	}
	

	private static ImagePlus[] importFXR700Data()
	{
		File folder = new File(dir);
		File[] listOfFiles = folder.listFiles();
		
		// Sorting by path fixes the order of the index arrays, and with it the slice order of
		// every result.
		Arrays.sort(listOfFiles);
			
		
		int nChannels = 2;
		if (flOnly) nChannels = 1;
		
		int imageCounterFl = 0;
		// The whole listing is used as an upper bound on how many files can match.
		int imageIndicesFl[] = new int[listOfFiles.length];
				
		int imageCounterRe = 0;
		int imageIndicesRe[] = new int[listOfFiles.length];
		
		for (int i = 0; i < listOfFiles.length; i++) 
		{	
			if (listOfFiles[i].isFile()) 	
			{	
				String filename = listOfFiles[i].getName();
				// A name with no dot yields the whole name here, so such a name matches only if it
				// equals "png" or "txt".
				String extension = filename.substring(filename.lastIndexOf(".")+1, filename.length());
				// A length of at least 16 is required by substring(14, 16) below.
				if (extension.equalsIgnoreCase(dataType.toString()) && filename.length() >= 16)
				{
					//it's a PNG (TXT) file
					rt.incrementCounter();
					rt.addValue("List index", i);
					rt.addValue("File name", filename);
			
					String date = filename.substring(0, 4);
					rt.addValue("Date", date);
					String time = filename.substring(5, 14);
					rt.addValue("Time", time);
					String channel = filename.substring(14, 16);
					rt.addValue("Channel", channel);
					
					// Files with any other channel code are listed in the table but not imported.
					if (channel.equalsIgnoreCase("fl"))
					{
						imageIndicesFl[imageCounterFl] = i;
						imageCounterFl++;
					}
					if (channel.equalsIgnoreCase("re"))
					{
						imageIndicesRe[imageCounterRe] = i;
						imageCounterRe++;
					}
				}
			}
		}
		
		// Equal counts are required because the reflected slices are later indexed at an offset of
		// imageCounterFl.
		if (!flOnly && imageCounterFl != imageCounterRe) 
		{
			String msg = "Different number of images in channels. Aborting...";
			if (!silent)
				IJ.showMessage(msg);
			else
				System.out.println(msg);
			return null;
		}
		
		// Surplus files are taken from the end of the sorted list.
		if (imageCounterFl > nDetectors*nZ*nY*nX)
		{
			String msg = "Found more images than expected from given dimensions. Will cut list of images to match.";
			if (!silent)
				IJ.showMessage(msg);
			else
				System.out.println(msg);
			
			imageCounterFl = nDetectors*nZ*nY*nX;
			if (!flOnly)
				imageCounterRe = nDetectors*nZ*nY*nX;			
		}
		
		if (imageCounterFl < nDetectors*nZ*nY*nX)  
		{
			String msg = "Found fewer images than expected from given dimensions. Will cut number of detectors to match.";
			if (!silent)
				IJ.showMessage(msg);
			else
				System.out.println(msg);
			
			// For example, with 50 fluorescence files, nZ = 2 and nX = nY = 3, there are 18 images
			// per detector, so floor(50/18) = 2 detectors and 36 images are used.
			nDetectors = (int)Math.floor((double)imageCounterFl/(double)(nZ*nY*nX));
			imageCounterFl = nDetectors*nZ*nY*nX; 
			if (!flOnly)
				imageCounterRe = nDetectors*nZ*nY*nX;
		}
		


		ImagePlus[] tmpImg = new ImagePlus[1];
		TextReader textReader = null;
		Opener opener = null;
		if (dataType == DataType.TXT)
		{
			textReader = new TextReader();
			// The first fluorescence file is opened only to size the stack.
			tmpImg[0] = new ImagePlus("Import",	textReader.open(listOfFiles[imageIndicesFl[0]].getAbsolutePath()));
		}
		else
		{
			opener = new Opener();
			tmpImg[0] = opener.openImage(listOfFiles[imageIndicesFl[0]].getAbsolutePath());
		}
		
		ImageStack tmpIms;
		tmpIms = new ImageStack(tmpImg[0].getWidth(), tmpImg[0].getHeight());
		
		//read all fluorescence images in
		for (int i = 0; i < imageCounterFl; i++)
		{
			if (!silent)
			{
				IJ.showProgress(i, imageCounterFl-1);
				IJ.showStatus("Reading in all fluorescence images (" + i + " of " + imageCounterFl + ").");
			}
			else
			{
				// Integer percentages are printed at multiples of ten without a newline. With 200
				// images, i = 0 and i = 1 both give 0%, so some values appear twice.
				if ((i*100/imageCounterFl)%10 == 0) 
					System.out.print("Read " + i*100/imageCounterFl + "% of fluorescence images.");
			}
			
			ImageProcessor tmpIP;
			if (dataType == DataType.TXT)
				tmpIP = textReader.open(listOfFiles[imageIndicesFl[i]].getAbsolutePath());
			else
				tmpIP = opener.openImage(listOfFiles[imageIndicesFl[i]].getAbsolutePath()).getProcessor();
			tmpIP.flipVertical();
			
			tmpIms.addSlice(listOfFiles[imageIndicesFl[i]].getName(), tmpIP);
		}
			
		// Reflected slices follow all the fluorescence ones, giving the layout [fl 1..N][re 1..N]
		// with N = imageCounterFl.
		if (!flOnly)
		{
			for (int i = 0; i < imageCounterRe; i++)
			{
				if (!silent)
				{
					IJ.showProgress(i, imageCounterRe-1);
					IJ.showStatus("Reading in all relected light images (" + i + " of " + imageCounterRe + ").");
				}
				else
				{
					if ((i*100/imageCounterRe)%10 == 0) 
						System.out.print("Read " + i*100/imageCounterRe + "% of relected light images.");
				}
				
				ImageProcessor tmpIP;
				if (dataType == DataType.TXT)
					tmpIP = textReader.open(listOfFiles[imageIndicesRe[i]].getAbsolutePath());
				else
					tmpIP = opener.openImage(listOfFiles[imageIndicesRe[i]].getAbsolutePath()).getProcessor();
				tmpIP.flipVertical();
				
				tmpIms.addSlice(listOfFiles[imageIndicesRe[i]].getName(), tmpIP);
			}
		}
		
		//create big stack image
		tmpImg[0] = new ImagePlus("Stack import of " + dir, tmpIms);
		
		// asStack takes priority over stitchTiles. The stitched result uses its frame dimension
		// for detectors.
		if (!asStack && stitchTiles)
		{
			ImagePlus resImg[] = new ImagePlus[1];
			resImg[0] = StackOperations.tileZXYTC(nX, nY, nZ, nDetectors, nChannels, tmpImg[0]);			
			resImg[0].setTitle("Hyperstack import of " + dir);	
			
			resImg[0] = HyperStackConverter.toHyperStack(resImg[0], nChannels, nZ, nDetectors, "xyztc", "grayscale");
			
			return resImg;
		}
		else if (asStack)
			return tmpImg;	
		
		
		// Each detector becomes a hyperstack whose channels are fl/re, whose slices are z and
		// whose frames are the nX*nY tile positions.
		ImagePlus[] resImp = new ImagePlus[nDetectors];
		final int nSlicesPerDetector = nZ*nX*nY;
		for (int i = 0; i < nDetectors; i++)
		{
			ImageStack resIms = new ImageStack(tmpImg[0].getWidth(), tmpImg[0].getHeight());
			for (int j = 0; j < nChannels*nSlicesPerDetector; j++)
			{
				//fluorescence slices of detector i, then its reflected light slices (after all fluorescence ones)
				tmpImg[0].setSlice((j/nSlicesPerDetector)*imageCounterFl + i*nSlicesPerDetector + j%nSlicesPerDetector + 1);
				// getProcessor returns the processor of the slice just selected, so setSlice must
				// come first.
				resIms.addSlice(tmpImg[0].getProcessor());
			}
			resImp[i] = new ImagePlus("FXR700RG import, detector no. " + (i+1), resIms);
			// Each detector's block is treated as z varying fastest, then tile position.
			resImp[i] = HyperStackConverter.toHyperStack(resImp[i], nChannels, nZ, nX*nY, "xyztc", "grayscale");
		}
		
		return resImp;
	}
}
