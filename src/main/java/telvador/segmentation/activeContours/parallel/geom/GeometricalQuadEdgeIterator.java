/*
 * Walks a quad-edge ring with the superclass iterator and returns each step as a
 * GeometricalQuadEdge, so callers can use its face and data accessors.
 */
package telvador.segmentation.activeContours.parallel.geom;

public class GeometricalQuadEdgeIterator<PrimalType, DualType, PrimalDataType, DualDataType>
	extends QuadEdgeIterator{

	public GeometricalQuadEdgeIterator(GeometricalQuadEdge<PrimalType, DualType, PrimalDataType, DualDataType> startEdge, GeometricalQuadEdge<PrimalType, DualType, PrimalDataType, DualDataType> endEdge, Operation op) {
		super(startEdge, endEdge, op);
	}
	
	@Override
	public synchronized GeometricalQuadEdge<PrimalType, DualType, PrimalDataType, DualDataType> next() {
		// The cast checks only the class; the type parameters are not verified at runtime.
		return (GeometricalQuadEdge<PrimalType, DualType, PrimalDataType, DualDataType>) super.next();
	}
}
