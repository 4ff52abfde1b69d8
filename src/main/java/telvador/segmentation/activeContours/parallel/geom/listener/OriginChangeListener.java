/*
 * Callback that gets a GeometricalQuadEdge with its old and new origin and returns a boolean.
 */
package telvador.segmentation.activeContours.parallel.geom.listener;

import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdge;

public interface OriginChangeListener<P,D, PData,DData>
{
	public boolean onChange( GeometricalQuadEdge<P, D, PData, DData> edge, P oldOrigin, P newOrigin );
}
