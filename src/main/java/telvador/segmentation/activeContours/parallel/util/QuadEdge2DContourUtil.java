/*
 * Turns a quad-edge contour into line segments by walking the edges of one face. The walk starts
 * from the contour's main point and follows LNext from edge to edge, giving one segment per edge.
 * Each segment runs from the edge's origin control point to its destination control point.
 */
package telvador.segmentation.activeContours.parallel.util;

import telvador.segmentation.activeContours.parallel.contour.QuadEdgeContour;
import telvador.segmentation.activeContours.parallel.control.ControlPoint2D;
import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdge;
import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdgeIterator;
import telvador.segmentation.activeContours.parallel.geom.QuadEdgeIterator;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

public class QuadEdge2DContourUtil {

  public static List<Line2D> getLines(QuadEdgeContour<ControlPoint2D> contour) {
    List<Line2D> lines = new ArrayList<>();

    Integer firstPointId = contour.getMainPointId();

    GeometricalQuadEdge<Integer, Integer, Boolean, String> firstEdge = contour.getPointMainEdge(firstPointId);
    // If the main edge has no left side set, its symmetric edge is used instead, so the LNext walk
    // follows an edge whose left side is set.
    if (!firstEdge.isLeftSet()) {
      firstEdge = firstEdge.getSym();
    }
    // Segments are added in the order the LNext iterator yields edges, so consecutive lines share
    // endpoints.
    GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String> it = firstEdge.getIterator(QuadEdgeIterator.Operation.LNext);
    while (it.hasNext()) {
      GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = it.next();
      ControlPoint2D orig = contour.getPoint(edge.getOrigin());
      ControlPoint2D dest = contour.getPoint(edge.getDestination());
      lines.add(new Line2D.Double(orig.getPosition().getX(), orig.getPosition().getY(), dest.getPosition().getX(),
          dest.getPosition().getY()));

    }

    return lines;
  }

}
