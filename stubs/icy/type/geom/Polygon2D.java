// Stand-in for Icy's icy.type.geom.Polygon2D: a polygon on whole pixel coordinates.
package icy.type.geom;

import java.awt.Polygon;

public class Polygon2D
{
	protected final Polygon polygon = new Polygon();
	
	public void reset()
	{
		polygon.reset();
	}
	
	public void addPoint( int x, int y )
	{
		polygon.addPoint( x, y );
	}
	
	public Polygon getPolygon()
	{
		return polygon;
	}
}
