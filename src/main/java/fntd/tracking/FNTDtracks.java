/*
 * Finds bright spots in each channel, frame and slice plane of an ImageJ image and keeps them as a
 * [channel][frame][slice] grid of particle vectors. Spots come either from a feature point
 * detector or from a Weka-classified image, refined by a brightest-pixel and intensity-centroid
 * search. Linking joins spots of neighbouring slices into tracks through each particle's prev/next
 * slice and index fields, and updateTracks then derives track numbers and the track count. Filters
 * unlink short or unlisted tracks, and results leave as a 14-row array, a 13-row property table,
 * trajectories or a filled mask. The static wrappers for linking and expansion work on a copy,
 * while the static filters change the object passed in.
 */
package fntd.tracking;

import fntd.FNTDexception;
import fntd.access.FNTDprogress;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.CurveFitter;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.StackStatistics;

import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.apache.commons.lang3.ArrayUtils;

import trainableSegmentation.WekaSegmentation;

/**
 * Container for per channel, frame and slice vectors of track spots.
 *
 */
public final class FNTDtracks {

    /**
     * Spots indexed [channel][frame][slice], all zero-based. Each vector keeps its spots in order,
     * and each spot records its own position via setIndex, so prev/next links (slice plus
     * position) point into the same channel and frame. The per-cell getters take their indices in
     * the reverse order: slice, frame, channel.
     */
    public Vector<FNTDParticle>[][][] fntdParticles;
    public ImagePlus draw_stack;
    /**
     * Number of tracks counted by the last updateTracks. The copy constructor takes it over and
     * the other constructors leave it at 0, so getNTracks reads 0 until tracks are renumbered.
     */
    private int TrackNo = 0;


    //<editor-fold desc="Constructors">
    public FNTDtracks(){
        // With no grid, the getN* methods report 0 and every per-cell getter returns null or 0.
        fntdParticles = null;
    }

    /**
     * Builds a grid of the same shape. Cells that are null in ft stay null here, and each spot is
     * added through copy() at the same position it had in ft.
     */
    public FNTDtracks(FNTDtracks ft){
        // copies the particles too, so that changing the copy leaves ft as it is
        if (ft.fntdParticles != null) {
            fntdParticles = (Vector<FNTDParticle>[][][])new Vector[ft.getNChannels()][ft.getNFrames()][ft.getNSlices()];
            for (int i = 0; i < ft.getNChannels(); i++)
                for (int j = 0; j < ft.getNFrames(); j++)
                    for (int k = 0; k < ft.getNSlices(); k++)
                        if (ft.fntdParticles[i][j][k] != null) {
                            fntdParticles[i][j][k] = new Vector<FNTDParticle>();
                            for (FNTDParticle p: ft.fntdParticles[i][j][k]) fntdParticles[i][j][k].add(p.copy());
                        }
        }
        // TrackNo is taken over so getNTracks on the copy matches ft without renumbering.
        TrackNo = ft.TrackNo;
    }

    /**
     * Sizes the grid from the image's channel, frame and slice counts but creates no vectors, so
     * every cell stays null and the getters return null or 0 for it until it is filled.
     */
    public FNTDtracks(ImagePlus imp){
        fntdParticles = new Vector[imp.getNChannels()][imp.getNFrames()][imp.getNSlices()];
    }

    /**
     * Detects spots plane by plane with the feature point detector. A positive threshold is passed
     * divided by the stack maximum with the percentile at 0 (threshold 200 with max 1000 gives
     * 0.2). Otherwise per is turned into a fraction (per 5 gives 0.05) and the threshold is 0.
     * Each plane becomes its own one-slice float stack, so the detector sees one image at a time,
     * and the collected frames are converted by fromMyFrames.
     */
    public FNTDtracks(ImagePlus imp, int rad, double cut, double per, double threshold) throws FNTDexception {

        // Console messages and per-plane progress updates only run when no ImageJ instance exists,
        // that is when IJ.getInstance() is null.
        if (IJ.getInstance() == null) {
            System.out.println("FINDING TRACKSPOTS");
        }

        // Initialize FeaturePointDetector
        FeaturePointDetector fpd;
        int nSlices = imp.getNSlices();
        int nFrames = imp.getNFrames();
        int nChannels = imp.getNChannels();
        // The stack-wide max and min give the detector its intensity range, and the max also
        // scales a user threshold into that range.
        StackStatistics stack_stats = new StackStatistics(imp);

        fpd = new FeaturePointDetector((float)stack_stats.max , (float)stack_stats.min);
        if (threshold > 0) {
            fpd.setUserDefinedParameters((float) cut, 0, rad, (float)(threshold / stack_stats.max),true);
        }  else {
            fpd.setUserDefinedParameters((float) cut, (float)per / 100, rad, 0,false);
        }

        int total = nSlices * nFrames * nChannels;
        int particles = 0, prog = 0;
        MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];
        int nX = imp.getWidth();
        int nY = imp.getHeight();
        for (int i = 0; i < nChannels; i++) {
            for (int j = 0; j < nFrames; j++) {
                // stackIndex restarts at 1 for each frame, so the MyFrame numbers of a frame
                // follow its slices 1..nSlices.
                int stackIndex = 1;
                for (int k = 0; k < nSlices; k++) {
                    IJ.showStatus("Detecting slice " + (k+1));
                    // ImageJ positions are one-based and ordered channel, slice, frame, hence
                    // (i+1, k+1, j+1) for grid cell [i][j][k].
                    imp.setPosition(i + 1, k + 1, j + 1);
                    // Generate an image stack that contains 1 image
                    ImageStack ims = new ImageStack(nX, nY);
                    ims.addSlice(imp.getProcessor());
                    ims.convertToFloat();
                    myFrames[i][j][k] = new MyFrame(ims, stackIndex++, 0);
                    fpd.featurePointDetection(myFrames[i][j][k]);
                    particles += myFrames[i][j][k].getParticles().size();
                    if (IJ.getInstance() == null) {
                        FNTDprogress.updateProgress((double) prog / (double) total);
                    }
                    prog++;
                }
            }
        }
        // The final progress of 1.0 is sent in every mode, although per-plane updates only happen
        // without an ImageJ instance.
        FNTDprogress.updateProgress(1.0);
        if (IJ.getInstance() == null) {
            System.out.println("\n - Total spots found: " + particles + "\n");
        }
        fromMyFrames(myFrames);

    }

    /**
     * Detects spots from a Weka-classified image. A classification image already on disk is reused
     * unless overwrite is set; otherwise the classifier is applied. Per plane, the particle
     * analyzer puts each classified blob within the size limits into a hidden ROI manager. Each
     * blob becomes one spot, placed by a brightest-pixel search and a centroid iteration in imp.
     */
    public FNTDtracks(ImagePlus imp, String classifier, String classificationImage, boolean overwrite, int radius) throws FNTDexception {

        ImagePlus imp_classified;
        if ((new File(classificationImage)).exists() && (!overwrite)) {
            imp_classified = new ImagePlus(classificationImage);
        } else {
            imp_classified = WekaSegment(imp, classifier);
        }
        int tot_part = 0;

        //Defining variables
        int nX = imp.getWidth();
        int nY = imp.getHeight();
        int nSlices = imp.getNSlices();
        int nFrames = imp.getNFrames();
        int nChannels = imp.getNChannels();
        // Smallest accepted blob area is a quarter of pi times radius squared, rounded down;
        // radius 4 gives floor(12.57) = 12. The analyzer below uses 999 as the upper size.
        int min_area = (int) Math.floor(Math.PI / 4 * Math.pow(radius, 2));

        //Initialization for starting the PA
        double ip_max = 0;
        double ip_min = Double.MAX_VALUE;
        // The manager is created hidden and handed to ParticleAnalyzer as its static target, so
        // ADD_TO_MANAGER fills this instance. It is reset after every plane, so getCount refers to
        // the current plane only.
        RoiManager rois = new RoiManager(true);
        rois.setVisible(false);
        ParticleAnalyzer.setRoiManager(rois);
        ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.SHOW_NONE, 0, new ResultsTable(), min_area, 999.0);
        // ip_max and ip_min come from the plane imp shows when called, not from the whole stack.
        // Every later intensity is normalised as (v - min) / (max - min); for example, 150 with
        // min 100 and max 300 gives 0.25.
        ImageProcessor ip = imp.getProcessor();
        for (int i = 0; i < ip.getWidth(); i++) {
            for (int j = 0; j < ip.getHeight(); j++) {
                if (ip.getPixelValue(i, j) > ip_max) {
                    ip_max = ip.getPixelValue(i, j);
                }
                if (ip.getPixelValue(i, j) < ip_min) {
                    ip_min = ip.getPixelValue(i, j);
                }
            }
        }

        MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];
        for (int i = 0; i <nChannels; i++) {
            for (int j = 0; j < nFrames; j++) {
                int stackIndex = 1;
                for (int k = 0; k <nSlices; k++) {
                    //Run the PA
                    imp_classified.setPosition(i + 1, k + 1, j + 1);
                    // The classified plane is wrapped in a fresh ImagePlus so the analyzer works
                    // on that plane alone.
                    analyzer.analyze(new ImagePlus("", imp_classified.getProcessor()));
                    imp.setPosition(i + 1, k + 1, j + 1);
                    ip = imp.getProcessor();
                    ImageStack ims = new ImageStack(nX,nY);
                    ims.addSlice(ip);
                    ims.convertToFloat();
                    myFrames[i][j][k] = new MyFrame(ims,stackIndex++,0);

                    Rectangle rect;
                    int max, maxX, maxY, n;
                    double m0, m1_x, m1_y, pixel, diff_x, diff_y, convergence = 0.5;
                    Particle temp_part;
                    n = rois.getCount();
                    Vector<Particle> particles = new Vector<Particle>();

                    for (int l = 0; l < n; l++) {
                        //find the brightest pixel inside the bounds of the detected ROI
                        rect = rois.getRoi(l).getBounds();
                        max = 0;
                        maxX = 0;
                        maxY = 0;
                        for (int x = (int) rect.getMinX(); x <= (int) rect.getMaxX(); x++) {
                            for (int y = (int) rect.getMinY(); y <= (int) rect.getMaxY(); y++) {
                                if (ip.getPixel(x, y) > max) {
                                    max = ip.getPixel(x, y);
                                    maxX = x;
                                    maxY = y;
                                }
                            }
                        }

                        //shift the center towards the intensity centroid around it until the shift gets small
                        diff_x = 1;
                        diff_y = 1;
                        while (Math.abs(diff_x) >= convergence || Math.abs(diff_y) >= convergence) {
                            m0 = 0;
                            m1_x = 0;
                            m1_y = 0;
                            for (int x = maxX - radius; x < maxX + radius; x++) {
                                if (x >= 0 && x < nX) {
                                    for (int y = maxY - radius; y < maxY + radius; y++) {
                                        if (y >= 0 && y < nY) {
                                            pixel = (ip.getPixelValue(x, y) - ip_min) / (ip_max - ip_min);
                                            m0 += pixel;
                                            m1_x += (x - maxX) * pixel;
                                            m1_y += (y - maxY) * pixel;
                                        }
                                    }
                                }
                            }
                            diff_x = m1_x / m0;
                            diff_y = m1_y / m0;
                            maxX = maxX + (int) Math.round(diff_x);
                            maxY = maxY + (int) Math.round(diff_y);
                        }

                        //Assign the central point to the particle and set the moments
                        temp_part = new Particle(maxX, maxY, k, j, 0);
                        temp_part.m4 = 0;
                        temp_part.m3 = 0;
                        temp_part.m2 = 0;
                        temp_part.m1 = 0;
                        temp_part.m0 = 0;
                        for (int x = maxX - radius; x < maxX + radius; x++) {
                            if (x >= 0 && x < nX) {
                                for (int y = maxY - radius; y < maxY + radius; y++) {
                                    if (y >= 0 && y < nY) {
                                        pixel = (ip.getPixelValue(x, y) - ip_min) / (ip_max - ip_min);
                                        temp_part.m0 += pixel;
                                        temp_part.m1 += (x - maxX + (y - maxY)) * pixel;
                                        temp_part.m2 += (Math.pow(x - maxX, 2) + Math.pow(y - maxY, 2)) * pixel;
                                        temp_part.m3 += (Math.pow(x - maxX, 3) + Math.pow(y - maxY, 3)) * pixel;
                                        temp_part.m4 += (Math.pow(x - maxX, 4) + Math.pow(y - maxY, 4)) * pixel;
                                    }
                                }
                            }
                        }
                        particles.add(temp_part);
                    }
                    // The collected list replaces the frame's particles, which fromMyFrames reads
                    // back after the loop.
                    myFrames[i][j][k].setParticles(particles, particles.size());
                    tot_part += particles.size();
                    rois.reset();
                }
            }
        }
        if (IJ.getInstance() == null) {
            System.out.println("Total spots found: " + tot_part);
        }
        analyzer = null;
        fromMyFrames(myFrames);

        // The classification image is written only when none was on disk or overwrite was asked,
        // matching the choice made at the start.
        if ((!(new File(classificationImage)).exists()) || overwrite) {
            IJ.saveAsTiff(imp_classified, classificationImage);
        }
    }

    /**
     * Runs the loaded classifier over imp and returns the class image converted to 8-bit grey, the
     * form the particle analyzer then reads.
     */
    private ImagePlus WekaSegment(ImagePlus imp, String classifier) {
        WekaSegmentation segmentator = new WekaSegmentation(imp);
        segmentator.loadClassifier(classifier);
        segmentator.applyClassifier(1, false);
        ImagePlus imp_classified = segmentator.getClassifiedImage();
        ImageConverter conv = new ImageConverter(imp_classified);
        conv.convertToGray8();
        return imp_classified;
    }

    public FNTDtracks(MyFrame[][][] myFrames){
        fromMyFrames(myFrames);
    }

    /**
     * Takes the grid size from the first channel and first frame, so myFrames must be rectangular
     * and hold at least one channel and frame. Every cell gets a vector, even an empty one. Each
     * mosaic particle is wrapped in an FNTDParticle whose index records its channel, frame, slice
     * and position in that vector.
     */
    private void fromMyFrames(MyFrame[][][] myFrames){
        int nChannels = myFrames.length;
        int nFrames = myFrames[0].length;
        int nSlices = myFrames[0][0].length;
        fntdParticles = (Vector<FNTDParticle>[][][])new Vector[nChannels][nFrames][nSlices];

        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    fntdParticles[i][j][k] = new Vector<FNTDParticle>();
                    for (Particle p: myFrames[i][j][k].getParticles()){
                        fntdParticles[i][j][k].add(new FNTDParticle(p));
                        fntdParticles[i][j][k].lastElement().setIndex(i, j, k, fntdParticles[i][j][k].size()-1);
                    }}}}
    }

    /**
     * m0 to m4 and score all read from one array of zeros, so those fields start at 0 for every
     * spot.
     */
    public FNTDtracks(int[] slice, int[] frame, int[] channel, int[] trackNo, double[] x, double[] y, double[] lx, double[] ly) throws FNTDexception {

        double[] dummy = new double[trackNo.length]; Arrays.fill(dummy, 0);
        fromData(slice, frame, channel, trackNo, x, y, lx, ly, dummy, dummy, dummy, dummy, dummy, dummy);

    }

    public FNTDtracks(int[] slice, int[] frame, int[] channel, int[] trackNo, double[] x, double[] y, double[] lx, double[] ly,
                      double[] m0, double[] m1, double[] m2, double[] m3, double[] m4, double[] score) throws FNTDexception {

        fromData(slice, frame, channel, trackNo, x, y, lx, ly, m0, m1, m2, m3, m4, score);

    }

    /**
     * Builds the grid from parallel per-spot arrays with one-based slice, frame and channel
     * numbers; each grid axis is as long as the largest number seen on it. Empty input, or a
     * length mismatch among slice, trackNo, x, y, lx, ly, channel and frame, throws. Each cell
     * scans all spots, so input order is kept within a cell. For example, slices {1,2,2} in frame
     * 1, channel 1 give a 1×1×2 grid with spots two and three at positions 0 and 1 of slice 2.
     * Spots numbered below 1 on any axis are placed nowhere.
     */
    private void fromData(int[] slice, int[] frame, int[] channel, int[] trackNo, double[] x, double[] y, double[] lx, double[] ly,
                          double[] m0, double[] m1, double[] m2, double[] m3, double[] m4, double[] score) throws FNTDexception {

        int nChannels = 0, nFrames = 0, nSlices = 0;
        int n = slice.length;

        if (n == 0){
            throw new FNTDexception("No input data for FNTDtracks constructor routine...");
        }
        else if ((n != trackNo.length) ||
                (n != x.length) ||
                (n != y.length) ||
                (n != lx.length) ||
                (n != ly.length) ||
                (n != channel.length) ||
                (n != frame.length) ){
            throw new FNTDexception("Input array length mismatch in FNTDtracks constructor routine...");
        }
        else{

            for (int i = 0; i < n; i++){
                nSlices = Math.max(slice[i],nSlices);
                nFrames = Math.max(frame[i],nFrames);
                nChannels = Math.max(channel[i],nChannels);
            }
            fntdParticles = (Vector<FNTDParticle>[][][])new Vector[nChannels][nFrames][nSlices];

            for (int i = 0; i < nChannels; i++){
                for (int j = 0; j < nFrames; j++){
                    for (int k = 0; k < nSlices; k++){
                        fntdParticles[i][j][k] = new Vector<FNTDParticle>();
                        for (int l = 0; l < n; l++){
                            if (slice[l] == k+1 && frame[l] == j+1 && channel[l] == i+1){
                                fntdParticles[i][j][k].add(new FNTDParticle(
                                        trackNo[l], x[l], y[l], lx[l], ly[l], m0[l],
                                        m1[l], m2[l], m3[l], m4[l], score[l]));
                                fntdParticles[i][j][k].lastElement().setIndex(i, j, k, fntdParticles[i][j][k].size()-1);
                            }
                        }}}}
        }
    }
    //</editor-fold>

    //<editor-fold desc="Static methods">
    public static FNTDtracks duplicate(FNTDtracks ft) throws FNTDexception {
        return new FNTDtracks(ft);
    }

    public static double[][] getProperties(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance, boolean noBackgroundGauss){
        return ft.getProperties(imp, radius, criticalDistance,noBackgroundGauss);
    }

    /**
     * Links a copy and returns it, so ft keeps its own tracks and links.
     */
    public static FNTDtracks linkParticles(FNTDtracks ft,int linkrange,int displacement, double radius, double WeightDistance, double WeightIntensity,
                                           double WeightVelocity, double WeightAngle, double max_angle, int angle_history, boolean relink,
                                           double relink_cost, double relink_distance) throws FNTDexception {
        FNTDtracks ftNew = FNTDtracks.duplicate(ft);
        ftNew.linkParticles(linkrange, displacement, radius, WeightDistance,WeightIntensity, WeightVelocity,WeightAngle,max_angle,
                angle_history, relink, relink_cost, relink_distance);
        return ftNew;
    }

    /**
     * Expansion also runs on a copy and leaves ft untouched.
     */
    public static FNTDtracks expandTrackLength(ImagePlus imp, FNTDtracks ft, double radius) throws FNTDexception {
        FNTDtracks ftNew = FNTDtracks.duplicate(ft);
        ftNew.expandTrackLength(imp, radius);
        return ftNew;
    }

    public static CellHitStatistics CalculateHitStatistics (FNTDtracks ft, ImagePlus cell_stack, double[][] tracks, double[] voxel_dim, double[] FNTD_surface, double[] FNTD_cell_surface,  int channel, int frame, boolean Draw) throws FNTDexception{
        FNTDtracks ftNew = FNTDtracks.duplicate(ft);
        return ftNew.CalculateHitStatistics(cell_stack, tracks, voxel_dim, FNTD_surface, FNTD_cell_surface, channel, frame, Draw);
    }

    /**
     * Unlike linking, the static filters change ft itself and return that same object.
     */
    public static FNTDtracks filterTrackLength(FNTDtracks ft, int minLength) throws FNTDexception {
        ft.filterTrackLength(minLength);
        return ft;
    }

    public static FNTDtracks filterTrackID(FNTDtracks ft, double[] trackID){
        ft.filterTrackID(trackID);
        return ft;
    }

    public static double[][] toArray(FNTDtracks ft){
        return ft.toArray();
    }

    /**
     * The mask is duplicated before it is returned, so the caller gets a separate image.
     */
    public static ImagePlus toMask(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance){
        return new Duplicator().run(ft.toMask(imp, radius, criticalDistance));
    }
    //</editor-fold>

    //<editor-fold desc="Methods">
    public double[][] getProperties(ImagePlus orgImp, double radius, double criticalDistance, boolean noBackgroundGauss){

        // Measures every spot on a copy of the image stack and returns 13 rows with one column per
        // spot, in channel, frame, slice and vector order. Rows 0-2 are one-based channel, frame
        // and slice (the reverse of toArray), 3 the track number, 4-5 x and y, 6 ROI mean, 7 ROI
        // max, 8 centre pixel, 9 centre-plus-neighbours mean, 10 background, 11 Gaussian volume
        // and 12 sigma. Rows stay null when no cell has spots.
        System.out.println("CALCULATING TRACKSPOT PROPERTIES");
        int nX = orgImp.getWidth();
        int nY = orgImp.getHeight();
        int nSlices = orgImp.getNSlices();
        int nFrames = orgImp.getNFrames();
        int nChannels = orgImp.getNChannels();
        ImageStack is = orgImp.duplicate().getImageStack();

        // Get ROIs and correctly handle spots that are too close
        Vector[][][] rois = toROIs(radius);
        boolean[][][][] belowCriticalDistance = belowCriticalDistance(criticalDistance);

        int nData = 13;
        double[][] allResults = new double[nData][];
        double[][] tmpResults = new double[nData][];
        double prog = 0, total = nChannels * nFrames * nSlices;

        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){

                    // Planes of the image lying outside the grid are skipped.
                    if (!(i < rois.length && j < rois[0].length && k < rois[0][0].length)) continue;

                    if (!rois[i][j][k].isEmpty()){

                        // Calculate the properties of every spot in this slice
                        int sliceIndex = orgImp.getStackIndex(i + 1, k + 1, j + 1);
                        ImageProcessor ip = is.getProcessor(sliceIndex);
                        double[] x = getX(k, j, i); double[] y = getY(k, j, i);
                        int[] trackNo = getTrackNo(k, j, i);

                        double[][] newResults = new double[nData][rois[i][j][k].size()];
                        for (int l = 0; l < (rois[i][j][k].size()); l++){
                            newResults[0][l] = i + 1; newResults[1][l] = j + 1; newResults[2][l] = k + 1; newResults[3][l] = trackNo[l];
                            newResults[4][l] = x[l]; newResults[5][l] = y[l];

                            // Calculate spot information
                            if (!belowCriticalDistance[i][j][k][l]) {
                                ip.setRoi((Roi) rois[i][j][k].get(l));
                                ImageStatistics imageStatistics = ip.getStatistics();
                                newResults[6][l] = imageStatistics.mean;
                                newResults[7][l] = imageStatistics.max;
                                Rectangle r = ((Roi) rois[i][j][k].get(l)).getBounds();
                                // The centre pixel is the rounded centre of the ROI bounds. Row 9
                                // averages it with its left, right, upper and lower neighbours.
                                int[] center = {(int)Math.round(r.getCenterX()), (int)Math.round(r.getCenterY())};
                                newResults[8][l] = ip.getPixelValue(center[0],center[1]);
                                newResults[9][l] = (newResults[8][l] + ip.getPixelValue(center[0]-1,center[1]) +
                                        ip.getPixelValue(center[0]+1,center[1]) + ip.getPixelValue(center[0],center[1]-1) +
                                        ip.getPixelValue(center[0],center[1]+1)) / 5;

                                // Fit a Gaussian to the spot
                                ImageProcessor mask = ((Roi) rois[i][j][k].get(l)).getMask();
                                double[] xFit = new double[r.height*r.width];
                                double[] yFit = new double[r.height*r.width];
                                int count = 0;

                                // For each mask pixel that also lies inside the image, stores its
                                // squared distance from the spot's sub-pixel centre (pixel centres
                                // at +0.5) and its intensity. A Gaussian in distance thus becomes
                                // an exponential in squared distance, which CurveFitter fits
                                // directly.
                                for (int m = 0;m < r.height; m++){
                                    for (int n = 0; n < r.width; n++){
                                        if (mask.getPixel(m,n) != 0 &&
                                                m+r.x >= 0 &&
                                                n+r.y >= 0 &&
                                                m+r.x < nX &&
                                                n+r.y < nY){ //only pixels inside the mask and inside the image
                                            xFit[count] = (m+0.5+(r.x - x[l])) * (m+0.5+(r.x - x[l])) +   //squared distance of the pixel from the center
                                                    (n+0.5+(r.y - y[l])) * (n+0.5+(r.y - y[l]));
                                            yFit[count++] = ip.getPixelValue(m+r.x , n+r.y);
                                        }
                                    }

                                }

                                // A fit needs at least four points; smaller spots get zeros in
                                // rows 10 to 12.
                                if (count >= 4) {
                                    CurveFitter curveFitter = new CurveFitter(Arrays.copyOfRange(xFit, 0, count) , Arrays.copyOfRange(yFit, 0, count));

                                    // Exponential in the squared distance, with an offset for the background unless noBackgroundGauss
                                    if (noBackgroundGauss) {
                                        // ImageJ's EXPONENTIAL is y = a·exp(bx) and
                                        // EXP_WITH_OFFSET is y = a·exp(-bx) + c, so b has opposite
                                        // signs in the two cases. Taking its absolute value below
                                        // makes it the positive decay rate either way.
                                        curveFitter.doFit(CurveFitter.EXPONENTIAL);
                                    } else {
                                        curveFitter.doFit(CurveFitter.EXP_WITH_OFFSET);
                                    }

                                    double sigma2_approx = (radius / 2.0) * (radius / 2.0);
                                    curveFitter.setInitialParameters(new double[]{imageStatistics.max / (2.0 * Math.PI * sigma2_approx), -1.0 / (2.0 * sigma2_approx)});

                                    double[] bestParams = curveFitter.getParams();
                                    bestParams[1] = Math.abs(bestParams[1]);

                                    // Row 10 holds the fitted offset c only for the offset model,
                                    // and 0 otherwise.
                                    if (noBackgroundGauss) {
                                        newResults[10][l] = 0.0;
                                    } else {
                                        newResults[10][l] = bestParams[2];
                                    }

                                    // With decay rate b = 1/(2σ²), sigma is 1/sqrt(2b) and the
                                    // volume a·2πσ² equals a·π/b. For example, b = 0.125 gives
                                    // sigma 2 and volume 8π·a. A zero rate leaves both rows at 0.
                                    if (bestParams[1]>0) {

                                        newResults[11][l] = bestParams[0] * Math.PI / bestParams[1];
                                        newResults[12][l] = 1.0 / Math.sqrt(2.0 * bestParams[1]);

                                    } else {
                                        newResults[11][l] = 0.0;
                                        newResults[12][l] = 0.0;
                                    }
                                } else {
                                    newResults[10][l] = 0.0;
                                    newResults[11][l] = 0.0;
                                    newResults[12][l] = 0.0;
                                }

                            }
                            else
                            {
                                // Spots too close to a neighbour are not measured, so all their
                                // measurement rows end up 0; row 6 keeps its default zero.
                                newResults[7][l] = 0.0;
                                newResults[8][l] = 0.0;
                                newResults[9][l] = 0.0;
                                newResults[10][l] = 0.0;
                                newResults[11][l] = 0.0;
                                newResults[12][l] = 0.0;
                            }
                        }

                        // Appends this plane's columns to every row by reallocating it, so rows
                        // grow plane by plane in loop order. The first non-empty plane's arrays
                        // are taken as they are.
                        for (int l = 0; l < nData; l++){
                            if (allResults[l] != null){
                                tmpResults[l] = new double[allResults[l].length + newResults[l].length];
                                System.arraycopy(allResults[l], 0, tmpResults[l], 0, allResults[l].length);
                                System.arraycopy(newResults[l], 0, tmpResults[l], allResults[l].length, newResults[l].length);
                                allResults[l] = tmpResults[l];
                            }
                            else{
                                allResults[l] = newResults[l];
                            }
                        }
                    }
                    // Progress counts every plane, whether measured or skipped.
                    FNTDprogress.updateProgress(prog / total);
                    prog++;
                }}}

        FNTDprogress.updateProgress(1.0);
        System.out.println("");
        return allResults;
    }

    /**
     * A track within one channel and frame: its spots, averages of m0 and m2 over all spots and of
     * lx and ly over the spots after the first, and its slice span. start_slice and stop_slice
     * change only in addParticle, and serial_number is set only by the int constructor.
     */
    public static class Trajectory {

        public int start_slice= Integer.MAX_VALUE;
        public int stop_slice = -1;
        public Vector<FNTDParticle> existing_particles;
        public double lx = 0, ly = 0, m0 = 0, m2 = 0;
        int length = 0;
        int serial_number;

        /**
         * Builds from an existing spot list, which must be non-empty because lastElement throws
         * otherwise. length is last minus first slice without +1, unlike addParticle. The m0 and
         * m2 sums are divided by the count and the lx and ly sums (first spot included) by count
         * minus one; a single spot keeps its own values. Start and stop slice stay at their
         * defaults.
         */
        public Trajectory(Vector<FNTDParticle> particles){
            existing_particles = particles;
            length = existing_particles.lastElement().slice - existing_particles.firstElement().slice;
            for (FNTDParticle p: particles){
                m0 += p.m0;
                m2 += p.m2;
                lx += p.lx;
                ly += p.ly;
            }

            if(particles.size() > 1) {
                m0 /= particles.size();
                m2 /= particles.size();
                lx /= particles.size() - 1;
                ly /= particles.size() - 1;
            }
    }
        public Trajectory(int serial_number){
            existing_particles = new Vector<FNTDParticle>();
            length = 0;
            this.serial_number = serial_number;
        }

        /**
         * Keeps running means while adding. m0 and m2 average over all spots; for example, m0
         * values 2 then 4 give (2·1+4)/2 = 3. lx and ly ignore the first spot: lx 0, 3, 5 give 3
         * after the second spot and (3·1+5)/2 = 4 after the third. length is the inclusive slice
         * span, so spots in slices 2 and 5 give 4.
         */
        public void addParticle(FNTDParticle p){
            existing_particles.add(p);
            m0 = (m0* (existing_particles.size() - 1) + p.m0) / existing_particles.size();
            m2 = (m2* (existing_particles.size() - 1) + p.m2) / existing_particles.size();
            if (existing_particles.size() == 1) {
                lx = 0.0;
                ly = 0.0;
            } else {
                lx = (lx * (existing_particles.size() - 2) + p.lx) / (existing_particles.size() - 1);
                ly = (ly * (existing_particles.size() - 2) + p.ly) / (existing_particles.size() - 1);
            }
            if (p.slice > stop_slice) {stop_slice = p.slice;}
            if (p.slice < start_slice) {start_slice = p.slice;}
            length = stop_slice - start_slice + 1;
        }
    }

    /**
     * Links spots of successive slices into tracks through FNTDParticleLinker, with the weights
     * and limits packed into linker options, then numbers the tracks. With relink set, the
     * trajectories of each channel and frame go to reLinkTrajectories and tracks are renumbered
     * again. The printed count of combined tracks is therefore the drop in getNTracks. Always
     * returns true.
     */
    public boolean linkParticles(int linkrange, int displacement, double radius, double WeightDistance, double WeightIntensity,
                              double WeightVelocity, double WeightAngle, double max_angle, int angle_history, boolean relink,
                              double relink_cost, double relink_distance){

        if(IJ.getInstance() == null ) {
            System.out.println("LINKING PARTICLES");
        }

        FNTDlinkerOptions lo = new FNTDlinkerOptions();
        lo.linkrange = linkrange;
        lo.radius = (float)radius;
        lo.displacement = displacement;
        lo.relink_cost_factor = (float)relink_cost;
        lo.relink_distance = (float)relink_distance;
        lo.l_d = (float)WeightDistance;
        lo.l_i = (float)WeightIntensity;
        lo.l_v = (float)WeightVelocity;
        lo.l_a = (float)WeightAngle;
        lo.max_angle = (float)max_angle;
        lo.angle_history = angle_history;

        // Each n holds the slice vectors of one channel and frame, and the linker receives only
        // that array, so links stay within one channel and frame.
        for (Vector<FNTDParticle>[][] f: fntdParticles){
            for (Vector<FNTDParticle>[] n: f){
                //Perform the core of linking here
                new FNTDParticleLinker().linkParticles(n, lo);
            }
        }
        // Reassign track indices
        updateTracks();

        if(IJ.getInstance() == null ) {
            System.out.println("\n - Total tracks found: " + getNTracks() + "\n");
        }

        // Perform the relinking of the tracks
        if (relink){
            System.out.println("RELINKING TRACKS");
            IJ.showStatus("Relinking Tracks");
            int nChannels = getNChannels();
            int nFrames = getNFrames();
            // old_length is taken before relinking, so its difference from the count after
            // renumbering shows how many tracks merged.
            int old_length = getNTracks();
            double prog = 0;

            for (int i = 0; i < nChannels; i++){
                for (int j = 0; j < nFrames; j++){
                    FNTDprogress.updateProgress(prog / (nChannels * nFrames));prog++;
                    FNTDParticleLinker.reLinkTrajectories(toTrajectories(i, j), fntdParticles[i][j], lo);

                }}

            FNTDprogress.updateProgress(1.0);
            // Reassign track indices
            updateTracks();
            System.out.println("\n - Tracks combined: " + (old_length - getNTracks()) + "\n");
        }

        return true;
    }

    /**
     * Has FNTDParticleLinker add spots to the trajectories of each channel and frame using imp,
     * with radius truncated to int. Counts before and after give the number of spots gained,
     * printed per channel and frame.
     */
    private void expandTrackLength(ImagePlus imp, double radius){

        int nChannels = getNChannels();
        int nFrames = getNFrames();
        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                int length0 = 0;
                int length1 = 0;
                for (int k = 0; k < fntdParticles[i][j].length; k++)
                {
                    length0 = length0 + fntdParticles[i][j][k].size();
                }

                FNTDParticleLinker.expandTrackLength(imp, toTrajectories(i, j), fntdParticles[i][j], (int)radius);

                for (int k = 0; k < fntdParticles[i][j].length; k++)
                {
                    length1 = length1 + fntdParticles[i][j][k].size();
                }

                System.out.println("Particles added: "+ (length1 - length0));

            }}
    }

    private CellHitStatistics CalculateHitStatistics(ImagePlus cell_stack,double[][] tracks, double[] voxel_dim, double[] FNTD_surface, double[] FNTD_cell_surface, int channel, int frame,  boolean Draw){
        CellHitStatistics CHS = new CellHitStatistics(cell_stack, tracks, voxel_dim, FNTD_surface, FNTD_cell_surface);
        CHS.CalculateHitStatistics(channel, frame, Draw);
        return CHS;
    }

    /**
     * Renumbers tracks from the links. All numbers are cleared first so no stale number is copied.
     * Spots are then visited in slice order: one with a predecessor takes the predecessor's
     * number, one with only a successor opens the next number, and one with neither gets 0.
     * Copying relies on the predecessor being numbered first, as when it lies in an earlier slice.
     * TrackNo is not reset per channel or frame, so numbers are unique over the whole grid.
     */
    public void updateTracks(){
        int nChannels = getNChannels();
        int nFrames = getNFrames();
        int nSlices = getNSlices();

        // Reset track index
        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    for (FNTDParticle p: fntdParticles[i][j][k]){
                        p.trackNo = 0;
                    }}}}


        TrackNo = 0;
        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    for (FNTDParticle p: fntdParticles[i][j][k]){
                        if (p.prev_index>-1 && p.prev_slice>-1){
                            p.trackNo = fntdParticles[i][j][p.prev_slice].elementAt(p.prev_index).trackNo;
                        }
                        else if (p.next_index>-1 && p.next_slice>-1){
                            p.trackNo = ++TrackNo;
                        }
                        else{
                            p.trackNo = 0;
                        }}}}}
    }

    /**
     * Returns every spot to its defaults through toDefault. TrackNo keeps its value, so getNTracks
     * no longer matches until updateTracks runs.
     */
    public void resetTracks(){
        int nChannels = getNChannels();
        int nFrames = getNFrames();
        int nSlices = getNSlices();

        // Reset track index
        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    for (FNTDParticle p: fntdParticles[i][j][k]){
                        p.toDefault();
                    }}}}
    }

    /**
     * Drops tracks with fewer than minLength spots. One pass counts spots per track number. A
     * second clears the number and links of spots whose track is too short, untracked or outside
     * 1..getNTracks, and updateTracks renumbers the survivors. Length counts spots, not slice
     * span; with minLength 3, both spots of a two-spot track end at 0. Progress spans both passes,
     * hence twice the plane count.
     */
    public void filterTrackLength(int minLength) throws FNTDexception {

        if (IJ.getInstance() == null ) {
            System.out.println("FILTERING TRACKS");
        }

        int nChannels = getNChannels();
        int nFrames = getNFrames();
        int nSlices = getNSlices();
        int nTracks = getNTracks();
        int[] track_lengths = new int[nTracks];
        double prog = 0, total = nChannels * nFrames * nSlices * 2;

        // Count the frequency of each track id memorized in this class
        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    for (FNTDParticle p: fntdParticles[i][j][k]){
                        // Numbers outside 1..nTracks are not counted, which keeps the array index
                        // in range.
                        if( p.trackNo>=1 && p.trackNo<=nTracks) {
                            track_lengths[p.trackNo - 1]++;
                        }}
                    FNTDprogress.updateProgress(prog/total);prog++;
                }}}

        // Remove small tracks
        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    for (FNTDParticle p: fntdParticles[i][j][k]){
                        if (p.trackNo == 0 ||
                                (p.trackNo > nTracks) ||
                                (track_lengths[p.trackNo - 1] < minLength)) {
                            p.trackNo = 0;
                            p.prev_index = -1;
                            p.prev_slice = -1;
                            p.next_index = -1;
                            p.next_slice = -1;
                        }}
                    FNTDprogress.updateProgress(prog/total);prog++;
                }}}

        FNTDprogress.updateProgress(1.0);

        // update number of tracks...
        updateTracks();

        if(IJ.getInstance() == null ) {
            System.out.println("\n - Tracks filtered: " + (nTracks - getNTracks()) + "\n");
        }

    }

    /**
     * Keeps only spots whose track number appears in trackID, compared as doubles; all other spots
     * lose their number and links. Numbers are not recomputed and TrackNo stays as it was, so kept
     * tracks keep their old numbers, with gaps.
     */
    private void filterTrackID(double[] trackID){

        int nChannels = getNChannels();
        int nFrames = getNFrames();
        int nSlices = getNSlices();

        // Remove tracks with indices not in trackID array
        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    for (FNTDParticle p: fntdParticles[i][j][k]){
                        if(!ArrayUtils.contains(trackID, p.trackNo)) {
                            p.trackNo = 0;
                            p.prev_index = -1;
                            p.prev_slice = -1;
                            p.next_index = -1;
                            p.next_slice = -1;
                        }}}}}

    }

    private boolean arrayInitilized(){
        return (fntdParticles != null);
    }

    /**
     * Bounds are checked first so the grid is read only at valid indices. Arguments come in slice,
     * frame, channel order against the [channel][frame][slice] grid.
     */
    private boolean memberInitilized(int iSlice, int jFrame, int kChannel){
        if (withinBounds(iSlice,jFrame,kChannel)){
            return fntdParticles[kChannel][jFrame][iSlice] != null;
        }
        return false;
    }

    /**
     * Sizes come from the getN* methods, so with no grid every size is 0 and no index is in
     * bounds.
     */
    private boolean withinBounds(int iSlice, int jFrame, int kChannel){
        int nSlices = getNSlices();
        int nFrames = getNFrames();
        int nChannels = getNChannels();
        return (iSlice >= 0 && iSlice < nSlices) &&
                (jFrame >= 0 && jFrame < nFrames) &&
                (kChannel >= 0 && kChannel < nChannels);
    }

    /**
     * Returns the stored vector itself, so changes a caller makes to it change this object.
     * Returns null when the cell is missing or out of range.
     */
    public Vector<FNTDParticle> getTracks(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            return fntdParticles[kChannel][jFrame][iSlice];
        }else{
            return null;
        }
    }

    /**
     * This and the following getters copy one field of each spot of a cell into a new array in
     * vector order, so entry l matches ROI l and flag l elsewhere. They return null for a missing
     * or out-of-range cell.
     */
    public int[] getTrackNo(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            int[] res = new int[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).trackNo;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getX(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).x;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getY(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).y;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getLx(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).lx;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getLy(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).ly;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getM0(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m0;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getM1(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m1;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getM2(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m2;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getM3(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m3;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getM4(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m4;
            }
            return res;
        }else{
            return null;
        }
    }

    public double[] getScore(int iSlice, int jFrame, int kChannel){
        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
            for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++){
                res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).score;
            }
            return res;
        }else{
            return null;
        }
    }

    /**
     * Returns the count set by updateTracks, not a live count of the spots' numbers.
     */
    public int getNTracks(){
        return TrackNo;
    }

    /**
     * Sizes are read from fntdParticles[0][0] and fntdParticles[0], so they assume a rectangular
     * grid with at least one channel and one frame.
     */
    public int getNSlices(){
        if (arrayInitilized()){
            return fntdParticles[0][0].length;
        }
        else{return 0;}
    }

    public int getNFrames(){
        if (arrayInitilized()){
            return fntdParticles[0].length;
        }
        else{return 0;}
    }

    public int getNChannels(){
        if (arrayInitilized()){
            return fntdParticles.length;
        }
        else{return 0;}
    }

    /**
     * Returns 0 both for an empty cell and for a missing or out-of-range one.
     */
    public int getNumberOfParticles(int iSlice, int jFrame, int kChannel){

        if (arrayInitilized() && memberInitilized(iSlice,jFrame,kChannel) && withinBounds(iSlice,jFrame,kChannel)) {
            return fntdParticles[kChannel][jFrame][iSlice].size();
        }

        return 0;

    }

    /**
     * Sums spot counts over every cell, so each cell must hold a vector, as it does after
     * fromMyFrames or fromData.
     */
    public int getTotalNumberOfParticles(){

        if (arrayInitilized()) {
            int totalNumberOfTracks = 0;
            for (int i = 0; i < getNSlices(); i++) {
                for (int j = 0; j < getNFrames(); j++) {
                    for (int k = 0; k < getNChannels(); k++) {
                        totalNumberOfTracks = totalNumberOfTracks + fntdParticles[k][j][i].size();
                    }}}

            return totalNumberOfTracks;
        }

        return 0;

    }

    /**
     * Flags, per cell, every spot within criticalDistance (inclusive) of another spot of that
     * cell, marking both spots of each close pair. For example, spots at (10,10) and (13,14) are 5
     * apart: they are flagged for criticalDistance 5 but not 4.9. Empty cells get null;
     * getProperties and toMask skip cells without ROIs, so they never read those entries.
     */
    public boolean[][][][] belowCriticalDistance(double criticalDistance){

        boolean[][][][] belowCriticalDistance = new boolean[getNChannels()][getNFrames()][getNSlices()][];

        for (int i = 0; i < getNChannels(); i++){
            for (int j = 0; j < getNFrames(); j++){
                for (int k = 0; k < getNSlices(); k++){

                    int n = getNumberOfParticles(k, j, i);
                    if(n > 0){

                        belowCriticalDistance[i][j][k] = new boolean[n];
                        Arrays.fill(belowCriticalDistance[i][j][k],false);
                        double[] x = getX(k, j, i); double[] y = getY(k, j, i);

                        // Taking m above l visits each unordered pair once, n(n-1)/2 distances per
                        // cell.
                        for (int l = 0; l < x.length-1; l++)
                            for (int m = l+1; m < x.length; m++)
                                if (Math.sqrt((x[l]-x[m]) * (x[l]-x[m]) + (y[l]-y[m]) * (y[l]-y[m])) <= criticalDistance) {
                                    belowCriticalDistance[i][j][k][l] = true;
                                    belowCriticalDistance[i][j][k][m] = true;
                                }
                    }else{
                        belowCriticalDistance[i][j][k] = null;
                    }}}}

        return belowCriticalDistance;

    }

    /**
     * Exports every spot as one column of 14 rows: one-based slice, frame and channel, track
     * number, x, y, lx, ly, m0 to m4 and score, with columns in channel, frame, slice and vector
     * order. The row layout matches the argument order of the fourteen-array constructor, so the
     * rows can be passed back once the first four are cast to int.
     */
    public double[][] toArray(){

        int nSlices = getNSlices();
        int nFrames = getNFrames();
        int nChannels = getNChannels();
        double[][] array = new double[14][getTotalNumberOfParticles()];
        int index = 0;

        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    for (FNTDParticle p: fntdParticles[i][j][k]){
                        array[0][index] = k + 1;
                        array[1][index] = j + 1;
                        array[2][index] = i + 1;
                        array[3][index] = p.trackNo;
                        array[4][index] = p.x;
                        array[5][index] = p.y;
                        array[6][index] = p.lx;
                        array[7][index] = p.ly;
                        array[8][index] = p.m0;
                        array[9][index] = p.m1;
                        array[10][index] = p.m2;
                        array[11][index] = p.m3;
                        array[12][index] = p.m4;
                        array[13][index] = p.score;
                        index++;
                    }}}}

        return array;

    }

    /**
     * Builds one OvalRoi per spot, centred on (x, y), with radius used as its full width and
     * height. For example, x 20, y 30 and radius 6 give bounds starting at (17, 27), 6 wide. A
     * spot with x or y exactly 0 gets a zero-size oval, so ROI l still matches spot l. Returns
     * null when there is no grid.
     */
    private Vector[][][] toROIs(double radius){
        if (!arrayInitilized()) return null;
        int nSlices = getNSlices();
        int nFrames = getNFrames();
        int nChannels = getNChannels();

        Vector[][][] rois = new Vector[nChannels][nFrames][nSlices];

        for (int i = 0; i < nChannels; i++){
            for (int j = 0; j < nFrames; j++){
                for (int k = 0; k < nSlices; k++){
                    rois[i][j][k] = new Vector();
                    double[] x = getX(k,j,i); double[] y = getY(k,j,i);

                    if (x != null) {
                        for (int l = 0; l < x.length; l++)
                            if (x[l] != 0 && y[l] != 0) {
                                rois[i][j][k].add(new OvalRoi(x[l] - radius / 2, y[l] - radius / 2, radius, radius));
                            }
                            else {
                                rois[i][j][k].add(new OvalRoi(0, 0, 0, 0));

                        }
                    }}}}

        return rois;

    }

    /**
     * Groups the spots of one channel and frame that have a number above 0 into one Trajectory per
     * track number. Trajectories come in the order their tracks first appear as slices are walked
     * upward, and addParticle fills in the slice span and averages. Each lookup scans the list of
     * numbers, so cost grows with spots times tracks.
     */
    public Vector<Trajectory> toTrajectories(int kChannel, int jFrame){


        // Construct list of start and stop positions for every track
        Vector<Trajectory> trajectories = new Vector<Trajectory>();
        Vector<Integer> trackNos = new Vector<Integer>();

        for (int i = 0; i<getNSlices(); i++){
            for (FNTDParticle p: fntdParticles[kChannel][jFrame][i]){

                if (p.trackNo > 0){

                    if (!trackNos.contains(p.trackNo)){
                        trackNos.add(p.trackNo);
                        trajectories.add(new Trajectory(p.trackNo));
                    }

                    trajectories.elementAt(trackNos.indexOf(p.trackNo)).addParticle(p);
                }
            }
        }

        return trajectories;
    }

    /**
     * Draws a byte mask shaped like imp. For each plane with spots, every spot not flagged as too
     * close is filled with 255 inside an oval rebuilt from its ROI's integer bounds. Planes
     * without spots keep their initial fill, and a line is printed for every plane.
     */
    private ImagePlus toMask(ImagePlus imp, double radius, double criticalDistance){
        Vector[][][] rois = toROIs(radius);
        boolean[][][][] belowCriticalDistance = belowCriticalDistance(criticalDistance);
        ImagePlus resImp = NewImage.createByteImage("Mask", imp.getWidth(), imp.getHeight(), imp.getImageStackSize(), 1);
        // setDimensions takes channel, slice, frame, the same order setPosition uses below.
        resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());

        for (int i = 0; i <rois.length;i++){

            for (int j = 0; j < rois[0].length; j++){

                for (int k = 0; k < rois[0][0].length; k++){

                    if(rois[i][j][k].size() != 0) {
                        resImp.setPosition(i + 1, k + 1, j + 1);
                        ImageProcessor ip = resImp.getProcessor();
                        ip.setValue(255);
                        for (int l = 0; l < rois[i][j][k].size(); l++) {
                            // A flag array exists wherever ROIs exist, since both are sized by the
                            // cell's spot count.
                            if (!belowCriticalDistance[i][j][k][l]) {
                                Roi curRoi = (Roi) rois[i][j][k].get(l);
                                OvalRoi or = new OvalRoi(curRoi.getBounds().x, curRoi.getBounds().y, curRoi.getBounds().width, curRoi.getBounds().height);
                                ip.setRoi(or);
                                ip.fill(or);
                            }
                        }
                        resImp.setProcessor(ip);
                    }
                    System.out.println("Did slice " + Integer.toString(k + 1) + ", frame " + Integer.toString(j + 1) + ", channel " + Integer.toString(i + 1) + ".");
                }}}
        return resImp;
    }

    //</editor-fold>
}
