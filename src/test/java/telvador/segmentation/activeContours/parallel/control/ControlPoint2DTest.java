/*
 * Builds a regular 12-sided contour of radius 20 around (50, 50), one point every 30°, and checks
 * each control point's normal. Every normal must have unit length along the radius, and all of
 * them must point the same way as the first.
 */
package telvador.segmentation.activeContours.parallel.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import telvador.segmentation.activeContours.parallel.contour.QuadEdgeContour2D;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.junit.jupiter.api.Test;

class ControlPoint2DTest
{
	@Test
	void theNormalOfARegularPolygonsPointIsAlongItsRadius()
	{
		QuadEdgeContour2D contour = new QuadEdgeContour2D();
		Vector2D centre = new Vector2D( 50, 50 );
		List<ControlPoint2D> points = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for ( int i = 0; i < 12; i++ )
		{
			double angle = 2 * Math.PI * i / 12;
			ControlPoint2D point = new ControlPoint2D( centre.add( new Vector2D( 20 * Math.cos( angle ), 20 * Math.sin( angle ) ) ),
					contour, 2, 0.1, false, 0.01 );
			Integer id = contour.addPoint( point );
			// The point is given the id that the contour assigned to it.
			point.setPointId( id );
			points.add( point );
			ids.add( id );
		}
		contour.addFace( ids );
		
		// Every normal lies along its radius, all of them inward or all outward.
		double side = Math.signum( points.get( 0 ).getNormal().dotProduct( points.get( 0 ).getPosition().subtract( centre ) ) );
		for ( ControlPoint2D point: points )
			assertEquals( side, point.getNormal().dotProduct( point.getPosition().subtract( centre ).normalize() ), 1e-9 );
	}
}
