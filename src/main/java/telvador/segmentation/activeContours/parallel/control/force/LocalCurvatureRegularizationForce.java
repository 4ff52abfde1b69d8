/*
 * Pulls a 2D control point toward the mean position of its neighbour points: computeForce returns
 * alpha times (neighbour mean minus the point's position). It needs a ControlPoint2D argument, or
 * the cast throws.
 */
package telvador.segmentation.activeContours.parallel.control.force;

import telvador.segmentation.activeContours.parallel.control.ControlPoint;
import telvador.segmentation.activeContours.parallel.control.ControlPoint2D;

import java.util.List;

import org.apache.commons.math3.geometry.Vector;
import org.apache.commons.math3.geometry.euclidean.twod.Euclidean2D;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

/**
 * Local curvature regularization force for parallel active contours energy functional.
 */
public class LocalCurvatureRegularizationForce extends Force<Euclidean2D> {
	protected double alpha;

	public LocalCurvatureRegularizationForce(double alpha) {
		this.alpha = alpha;
	}

	@Override
	public Vector<Euclidean2D> computeForce(ControlPoint<Euclidean2D> controlPoint) {
		List<ControlPoint2D> neighbors = ((ControlPoint2D) controlPoint).getNeighborPoints();
		Vector2D regForce = new Vector2D(-neighbors.size(), (Vector2D) controlPoint.getPosition());
		for (ControlPoint2D neighbor : neighbors) {
			regForce = regForce.add(neighbor.getPosition());
		}
		// Example: for point (0,0) with neighbours (1,0) and (-1,2), the sum is (0,2), so with
		// alpha 1 the force is (0,1). With no neighbours, alpha/0 makes the components NaN.
		regForce = regForce.scalarMultiply(alpha / neighbors.size());
		return regForce;
	}

}
