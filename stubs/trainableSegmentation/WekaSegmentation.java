package trainableSegmentation;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * Stand-in for the WekaSegmentation class of Trainable Weka Segmentation, written from the calls of the fntd package:
 * classifies every pixel by its intensity alone with a Weka classifier (the library's pixel features and its
 * training are not rebuilt). The classifier is read as Weka's SerializationHelper wrote it, alone or followed by
 * the Instances header it was trained on: the intensity as first attribute and a nominal class. Without a header
 * the classes are taken to be two.
 */
public class WekaSegmentation {
	private final ImagePlus image;
	private Classifier classifier;
	private Instances header;
	private ImagePlus classified;

	public WekaSegmentation(final ImagePlus image) {
		this.image = image;
	}

	/**
	 * @param path file of the classifier
	 * @return false where it could not be read
	 */
	public boolean loadClassifier(final String path) {
		final Object[] objects;
		try {
			objects = SerializationHelper.readAll(path);
		} catch (final Exception e) {
			IJ.log("Could not read the classifier " + path + ": " + e);
			return false;
		}
		classifier = (Classifier) objects[0];
		if (objects.length > 1) {
			header = (Instances) objects[1];
		} else {
			final ArrayList<Attribute> attributes = new ArrayList<Attribute>();
			attributes.add(new Attribute("intensity"));
			attributes.add(new Attribute("class", Arrays.asList("class 1", "class 2")));
			header = new Instances("pixels", attributes, 0);
		}
		if (header.classIndex() < 0) {
			header.setClassIndex(header.numAttributes() - 1);
		}
		return true;
	}

	/**
	 * Classifies every pixel of every plane, in one thread and without probability maps (the arguments are not used)
	 */
	public void applyClassifier(final int numThreads, final boolean probabilityMaps) {
		final ImageStack stack = image.getStack();
		final ImageStack result = new ImageStack(image.getWidth(), image.getHeight());
		final Instance pixel = new DenseInstance(header.numAttributes());
		pixel.setDataset(header);
		try {
			for (int n = 1; n <= stack.getSize(); n++) {
				final ImageProcessor ip = stack.getProcessor(n);
				final FloatProcessor classes = new FloatProcessor(ip.getWidth(), ip.getHeight());
				for (int i = 0; i < ip.getPixelCount(); i++) {
					pixel.setValue(0, ip.getf(i));
					classes.setf(i, (float) classifier.classifyInstance(pixel));
				}
				result.addSlice(stack.getSliceLabel(n), classes);
			}
		} catch (final Exception e) {
			throw new IllegalStateException("Could not classify the pixels", e);
		}
		classified = new ImagePlus("Classification result", result);
		classified.setDimensions(image.getNChannels(), image.getNSlices(), image.getNFrames());
		classified.setDisplayRange(0, header.numClasses() - 1);
		if (!Prefs.blackBackground) {
			classified.getProcessor().invertLut();
		}
	}

	/**
	 * @return 32-bit image of the class indices, its display range spanning the classes; as ImageJ shows masks,
	 * with an inverting LUT unless "black background" is set, so that the particle analyser takes the top class,
	 * 255 in 8 bits, as the objects
	 */
	public ImagePlus getClassifiedImage() {
		return classified;
	}
}
