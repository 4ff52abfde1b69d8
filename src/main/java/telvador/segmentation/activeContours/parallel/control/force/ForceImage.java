package telvador.segmentation.activeContours.parallel.control.force;

import telvador.segmentation.activeContours.parallel.control.ControlPoint;

import org.apache.commons.math3.geometry.Point;
import org.apache.commons.math3.geometry.Space;
import org.apache.commons.math3.geometry.Vector;

/**
 * Image information force for active contours energy functional.
 * @param <SImg> Space type where the control point is defined.
 */
public class ForceImage<SImg extends Space> extends Force<SImg> {
	/**
	 * Image information calculator for this image force.
	 */
	protected ImageInformationCalculator<SImg> imageInformation;

	/**
	 * Creates a new image force with the given image information calculator.
	 * @param imageInformationCalculator
	 */
	public ForceImage(ImageInformationCalculator<SImg> imageInformationCalculator) {
		this.imageInformation = imageInformationCalculator;
	}

	@Override
	public Vector<SImg> computeForce(ControlPoint<SImg> controlPoint) {
		// The force along the normal is (outMean - I)^2 - (inMean - I)^2. For example, with I=10,
		// in=12 and out=2 the scale is 64 - 4 = 60, a positive push along the normal.
		double currIntensity = imageInformation.getValueAt(controlPoint.getPosition());
		double outIntensity = imageInformation.getExternalMeanValue();
		double inIntensity = imageInformation.getInternalMeanValue();
		double outTerm = outIntensity - currIntensity;
		double inTerm = inIntensity - currIntensity;
		Vector<SImg> v = controlPoint.getNormal();
		double forceScale = outTerm * outTerm - inTerm * inTerm;
		return v.scalarMultiply(forceScale);
	}
	
	/**
	 * Defines the methods used to get an image information calculator
	 * for a given image in the given space.
	 * @param <SImg> Space to be used for the image.
	 */
	public interface ImageInformationCalculator<SImg extends Space> {
		/**
		 * Returns the internal mean value for the image statistics.
		 * @return internal mean value as a double.
		 */
		double getInternalMeanValue();
		/**
		 * Returns the external mean value for the image statistics.
		 * @return external mean value as a double.
		 */
		double getExternalMeanValue();
		/**
		 * Returns the value in the image at the given position.
		 * @param position
		 * @return value as a double.
		 */
		double getValueAt(Point<SImg> position);
		/**
		 * Updates the mean values according to updates active contour snake.
		 */
		void updateValues();
	}
}
