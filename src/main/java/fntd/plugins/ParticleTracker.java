/*
 * Runs an interactive detect, link and display loop on the active image. Each round fills a
 * non-blocking dialog from stored preferences, reads back the detection and linking settings and
 * saves them. It then builds or reuses an FNTDtracks object, links particles, drops short tracks
 * and shows the result through DisplayImage. The fields carry the settings and the detected tracks
 * from one round to the next, so particles are detected again only when a detection setting has
 * changed. The loop repeats until the dialog is cancelled.
 */
package fntd.plugins;

import fntd.FNTDexception;
import fntd.access.DisplayImage;
import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import java.awt.Button;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ParticleTracker implements PlugIn {

	NonBlockingGenericDialog gd;
	/**
	 * Kept across rounds so that a rerun whose detection settings are unchanged can relink the
	 * existing particles.
	 */
	FNTDtracks tracks;
	ImagePlus imp;
	Panel about_panel;
	/**
	 * Set to false only after the constructor returns, so a detection that throws is tried
	 * again next round.
	 */
	boolean first_run = true;

	/**
	 * These initial values matter only when no preference is stored yet, because every round
	 * overwrites them from Prefs and then from the dialog.
	 */
	boolean absolute = false;
	int rad          = 3;
	double cut       = 0.0;
	double threshold = 1.0;
	double per       = 0.0;

    int linkrange    = 2;
    int displacement = 20;
    double radius       = 3.0;
    double WeightDistance  = 1.0;
    double WeightIntensity = 1.0;
    double WeightVelocity  = 1.0;
    double WeightAngle     = 1.0;
    double max_angle       = 20.0;
    int angle_history   = 3;
    boolean relink       		= true;
    double relink_cost      = 1.0;
    double relink_distance  = 40.0;
    int track_length    = 4;

	public void run(String arg) {

		imp = IJ.getImage();

		// Only Cancel leaves this loop; each finished or aborted run brings the dialog back with
		// the last values.
		while (true) {

			// A new dialog is needed each round because the previous one is disposed; being
			// non-blocking, it leaves the image windows usable while open.
			gd = new NonBlockingGenericDialog("Particle Tracker");
			gd.setLocation(100, 100);

			absolute = Prefs.getBoolean(".FNTD.absolute" , absolute);
			rad = Prefs.getInt(".FNTD.rad" , rad);
			cut = Prefs.getDouble(".FNTD.cut" , cut);
			threshold = Prefs.getDouble(".FNTD.threshold" , threshold);

			linkrange = Prefs.getInt(".FNTD.linkrange" , linkrange);
			displacement = Prefs.getInt(".FNTD.displacement" , displacement);
			radius = Prefs.getDouble(".FNTD.radius" , radius);
			WeightDistance = Prefs.getDouble(".FNTD.WeightDistance" , WeightDistance);
			WeightIntensity = Prefs.getDouble(".FNTD.WeightIntensity" , WeightIntensity);
			WeightVelocity = Prefs.getDouble(".FNTD.WeightVelocity" , WeightVelocity);
			WeightAngle = Prefs.getDouble(".FNTD.WeightAngle" , WeightAngle);
			max_angle = Prefs.getDouble(".FNTD.max_angle" , max_angle);
			angle_history = Prefs.getInt(".FNTD.angle_history" , angle_history);
			relink = Prefs.getBoolean(".FNTD.relink" , relink);
			relink_cost = Prefs.getDouble(".FNTD.relink_cost" , relink_cost);
			relink_distance = Prefs.getDouble(".FNTD.relink_distance" , relink_distance);
			track_length = Prefs.getInt(".FNTD.track_length" , track_length);

			gd.addMessage("MOSAIC Feature Point Detection parameters");

			gd.addNumericField("Particle radius", rad, 0);
			gd.addNumericField("Cut-off", cut, 2);
			gd.setInsets(-3,40,0);
			gd.addCheckbox("Absolute threshold", absolute);
			gd.addNumericField("Threshold*", threshold, 2);
			gd.setInsets(0,30,0);
			gd.addMessage("*Given as percentile of max. pixels \n when absolute threshold is unchecked");

			gd.addMessage("FNTD Feature Point Linking parameters");

			gd.addNumericField("Link range", linkrange, 0);
			gd.addNumericField("Displacement", displacement, 0);
			gd.addNumericField("Radius", radius, 0);
			gd.addNumericField("Distance weight", WeightDistance, 2);
			gd.addNumericField("Intensity weight", WeightIntensity, 2);
			gd.addNumericField("Velocity weight", WeightVelocity, 2);
			gd.addNumericField("Angle weight", WeightAngle, 2);
			gd.addNumericField("Max. angle", max_angle, 0);
			gd.addNumericField("Angle history", angle_history, 0);
			gd.setInsets(-3,40,0);
			gd.addCheckbox("Trajectory relinking", relink);
			gd.addNumericField("Relink cost factor", relink_cost, 2);
			gd.addNumericField("Relink displacement", relink_distance, 0);
			gd.addNumericField("Min. track length", track_length, 0);

			Panel p = new Panel();
			Button about = new Button("Terms of use");

			p.add(about);

			gd.addPanel(p);

			about.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev)
						{ParticleTracker.TermsOfUseDialog(); }

				});

			gd.showDialog();
			if(gd.wasCanceled()) return;

			// GenericDialog hands back numbers and checkboxes as two separate sequences in the
			// order they were added, so reading the checkbox first still lines up; the
			// getNextNumber calls below must keep the field order.
			absolute = gd.getNextBoolean();

			rad 	 = (int)gd.getNextNumber();
			cut 	 = gd.getNextNumber();
			threshold 	= gd.getNextNumber();

			linkrange = (int)gd.getNextNumber();
			displacement  = (int)gd.getNextNumber();
			radius  	  = gd.getNextNumber();
			WeightDistance = gd.getNextNumber();
			WeightIntensity = gd.getNextNumber();
			WeightVelocity = gd.getNextNumber();
			WeightAngle = gd.getNextNumber();
			max_angle = gd.getNextNumber();
			angle_history = (int)gd.getNextNumber();
			relink = gd.getNextBoolean();
			relink_cost = gd.getNextNumber();
			relink_distance = gd.getNextNumber();
			track_length = (int)gd.getNextNumber();

			boolean changed = false;

			// Only the detection settings are compared, and against the stored values before the
			// Prefs.set calls overwrite them; a change in linking settings alone keeps the
			// detected particles.
			if (absolute  != Prefs.getBoolean(".FNTD.absolute" , absolute) ||
				rad       != Prefs.getInt(".FNTD.rad" , rad) ||
				cut       != Prefs.getDouble(".FNTD.cut" , cut) ||
				threshold != Prefs.getDouble(".FNTD.threshold" , threshold))
					changed = true;

			Prefs.set("FNTD.absolute" , absolute);
			Prefs.set("FNTD.rad" , rad);
			Prefs.set("FNTD.cut" , cut);
			Prefs.set("FNTD.threshold" , threshold);
			Prefs.set("FNTD.linkrange" , linkrange);
			Prefs.set("FNTD.displacement" , displacement);
			Prefs.set("FNTD.radius" , radius);
			Prefs.set("FNTD.WeightDistance" , WeightDistance);
			Prefs.set("FNTD.WeightIntensity" , WeightIntensity);
			Prefs.set("FNTD.WeightVelocity" , WeightVelocity);
			Prefs.set("FNTD.WeightAngle" , WeightAngle);
			Prefs.set("FNTD.max_angle" , max_angle);
			Prefs.set("FNTD.angle_history" , angle_history);
			Prefs.set("FNTD.relink" , relink);
			Prefs.set("FNTD.relink_cost" , relink_cost);
			Prefs.set("FNTD.relink_distance" , relink_distance);
			Prefs.set("FNTD.track_length" , track_length);

			// Saving here lets the next round and the next launch start from these values.
			Prefs.savePreferences();
			gd.dispose();

			// Unchecked, the entered value is a percentile, so 1.0 becomes per = 1.0 with
			// threshold = 0.0 for FNTDtracks; the field is read back from Prefs at the start of
			// the next round.
			if(!absolute) {
				per = threshold;
				threshold = 0.0;
			}

			// An FNTDexception anywhere in this block abandons the round without a message, and
			// the dialog reopens.
			try {
				if (first_run) {
					tracks = new FNTDtracks(imp, rad, cut, per, threshold);
					first_run = false;
				}
				else
					 // resets tracks to use new coordinates if parameters have changed
					if (changed) {
						first_run = true;
						tracks = new FNTDtracks(imp, rad, cut, per, threshold);
						first_run = false;
					}
					else
						tracks.resetTracks();
				// Relinking always follows either a new detection or resetTracks, so links from
				// the previous round are not carried over.
				tracks.linkParticles(linkrange, displacement, radius, WeightDistance,
										WeightIntensity, WeightVelocity, WeightAngle,
										max_angle, angle_history, relink, relink_cost,
										relink_distance);
				tracks.filterTrackLength(track_length);
				DisplayImage.show(imp, tracks);
			} catch (FNTDexception stopped) {
			}
		}
	}

	/**
	 * Static so that the button's listener can call it without an instance; it shows the licence
	 * and citation text in a modal dialog with only an OK button.
	 */
	public static void TermsOfUseDialog() {

		GenericDialog tou = new GenericDialog("Terms of Use");
		tou.hideCancelButton();

		tou.addMessage("Copyright 2015 Jordan Miller, Sam Sample\nThis " +
			"software is released under GNU General Public License and is free to use.\n\n" +
			"Requires citation of the following papers for scientific publications:\n " +
			"- Doe, A.B. & Roe, C., 2005. Feature point tracking\n" +
			"   and trajectory analysis for 391 video imaging in cell biology.\n" +
			" - Sample, S. et al, 2015, 3D Feature Point Tracking Method for Ion Radiation");

		tou.showDialog();
		}

	}
