// Stand-in for Icy's plugins.kernel.roi.roi2d.ROI2DPolygon: a polygon region that keeps its own copy
// of the points and counts the pixels it covers.
package plugins.kernel.roi.roi2d;

import icy.roi.ROI;
import icy.type.geom.Polygon2D;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class ROI2DPolygon extends ROI
{
	/**
	 * Holds int vertices, dropping fractions, unlike Icy, which keeps double positions.
	 */
	protected final Polygon polygon;
	
	public ROI2DPolygon( Polygon2D polygon2D )
	{
		Polygon p = polygon2D.getPolygon();
		// The Polygon constructor copies the arrays, so later changes to polygon2D are not seen.
		polygon = new Polygon( p.xpoints, p.ypoints, p.npoints );
	}
	
	public List<Point2D> getPoints()
	{
		List<Point2D> points = new ArrayList<>();
		for ( int i = 0; i < polygon.npoints; i++ )
			points.add( new Point2D.Double( polygon.xpoints[i], polygon.ypoints[i] ) );
		return points;
	}
	
	/**
	 * @return the number of pixels whose centre lies inside the polygon.
	 */
	public double getNumberOfPoints()
	{
		Rectangle bounds = polygon.getBounds();
		int count = 0;
		for ( int y = bounds.y; y < bounds.y + bounds.height; y++ )
			for ( int x = bounds.x; x < bounds.x + bounds.width; x++ )
				if ( polygon.contains( x + 0.5, y + 0.5 ) )
					count++;
		return count;
	}
}
