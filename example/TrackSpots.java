/*
 * Example of the FNTD Java API: detects the track spots of a stack, links them into tracks,
 * drops tracks shorter than four spots and prints the properties of the spots.
 * Run from the project's folder after `mvn package`:
 * java -cp "target/ImageJ/ij.jar:target/ImageJ/plugins/*:target/ImageJ/plugins/jars/*" example/TrackSpots.java stack.tif
 */
import fntd.io.OpenImage;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;

public class TrackSpots {

	public static void main(String[] args) throws Exception {
		ImagePlus imp = OpenImage.open(args[0]);
		// spot radius 3, no cut-off, the brightest 1 % of the pixels
		FNTDtracks ft = new FNTDtracks(imp, 3, 0.0, 1.0, 0.0);
		ft.linkParticles(2, 10, 3.0, 1, 1, 1, 1, 20, 3, true, 1.0, 20);
		ft.filterTrackLength(4);
		double[][] p = ft.getProperties(imp, 3.0, 7.0, true);
		System.out.println("channel\tframe\tslice\ttrack\tx\ty\tmean\tmax\tcentre\tmean5\toffset\tintegral\tsigma");
		for (int i = 0; p[0] != null && i < p[0].length; i++) {
			StringBuilder line = new StringBuilder();
			for (double[] column : p)
				line.append(line.length() > 0 ? "\t" : "").append((float) column[i]);
			System.out.println(line);
		}
	}
}
