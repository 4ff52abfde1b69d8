/*
 * Builds a polygon outline of the contour from its quad-edge structure. getPolygon picks the first
 * face flagged active, walks that face's edge ring with LNext steps and appends each visited
 * edge's origin point, so the vertices come out in ring order.
 */
package telvador.segmentation.activeContours.parallel.contour;

import telvador.segmentation.activeContours.parallel.control.ControlPoint2D;
import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdge;
import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdgeIterator;
import telvador.segmentation.activeContours.parallel.geom.QuadEdgeIterator;

import icy.type.geom.Polygon2D;

import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class QuadEdgeContour2D extends QuadEdgeContour<ControlPoint2D> {
    /**
     * Reused across calls: getPolygon resets and refills this one instance, so every caller
     * receives the same object, which changes on the next call.
     */
    protected Polygon2D poly;
	
	public QuadEdgeContour2D() {
		poly = new Polygon2D();
	}
	
	public synchronized Polygon2D getPolygon() {
		List<Boolean> faces = getFaces();
		 if (faces.isEmpty())
			 return null;
		 poly.reset();
		 int i = 0;
		 // We asume there is only one face
		 for (Boolean active:faces) {
			 // Null flags count as inactive; i still advances for every face, so it stays equal to
			 // the face's index in getFaceMainEdge.
			 if (active != null && active) {
				 // The walk starts from the rotated main edge of the face and stops when the
				 // iterator returns to that same edge.
				 GeometricalQuadEdge<Integer,Integer,Boolean, String> startingEdge = getFaceMainEdge(i).getRot();
				 GeometricalQuadEdgeIterator<Integer,Integer,Boolean, String> it = new GeometricalQuadEdgeIterator<Integer,Integer,Boolean, String>(startingEdge, startingEdge, QuadEdgeIterator.Operation.LNext);
				 
				 while (it.hasNext()) {
					 GeometricalQuadEdge<Integer,Integer,Boolean, String> edge = it.next();
					 Vector2D position = getPoint(edge.getOrigin()).getPosition();
					 // The int cast truncates toward zero, e.g. (3.9, -0.5) becomes (3, 0).
					 poly.addPoint((int) position.getX(), (int) position.getY());
				 }
				 return poly;
			 }
			 i++;
		 }
		 return null;
	}
}
