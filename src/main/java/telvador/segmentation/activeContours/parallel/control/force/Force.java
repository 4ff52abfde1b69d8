package telvador.segmentation.activeContours.parallel.control.force;

import telvador.segmentation.activeContours.parallel.control.ControlPoint;

import org.apache.commons.math3.geometry.Space;
import org.apache.commons.math3.geometry.Vector;

/**
 * Force for active contours.
 * @param <S> Space type where the control point is defined.
 *
 */
public abstract class Force<S extends Space> {
	/**
	 * Returns the force vector acting on the given control point; each subclass defines its own
	 * energy term.
	 */
	public abstract Vector<S> computeForce(ControlPoint<S> controlPoint);
}
