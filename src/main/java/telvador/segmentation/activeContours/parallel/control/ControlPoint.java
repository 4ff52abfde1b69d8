/*
 * Base for a contour point that runs as a task: it holds a position and a list of forces, and each
 * run calls the subclass's movePoint, while subclasses also supply the normal.
 */
package telvador.segmentation.activeContours.parallel.control;

import telvador.segmentation.activeContours.parallel.control.force.Force;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.geometry.Point;
import org.apache.commons.math3.geometry.Space;
import org.apache.commons.math3.geometry.Vector;

public abstract class ControlPoint<S extends Space> implements Runnable {

	protected Point<S> position;
	protected List<Force<S>> forces;

	public ControlPoint(Point<S> position) {
		this.position = position;
		forces = new ArrayList<>();
	}

	public Point<S> getPosition() {
		return position;
	}

	public abstract Vector<S> getNormal();

	public void addForce(Force<S> force) {
		forces.add(force);
	}

	@Override
	public void run() {
		// Exceptions are caught and printed because a task scheduled with scheduleWithFixedDelay
		// that throws is never run again.
		try {
			movePoint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract void movePoint();

}
