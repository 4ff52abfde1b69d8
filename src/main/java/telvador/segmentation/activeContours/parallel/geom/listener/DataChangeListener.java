/*
 * Callback that gets a GeometricalQuadEdge with its old and new data and returns a boolean.
 */
package telvador.segmentation.activeContours.parallel.geom.listener;

import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdge;

public interface DataChangeListener<P,D, PData,DData>
{
	public boolean onChange( GeometricalQuadEdge<P, D, PData, DData> edge, PData oldData, PData newData );
}
