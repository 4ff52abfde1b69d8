/*
 * Adds a QuadEdgeContour of control points over space S to the sequence-holding base. The
 * constructor leaves contour unset, so subclasses must assign it, and getContour returns whatever
 * they stored.
 */
package telvador.segmentation.activeContours.parallel.manager;

import telvador.segmentation.activeContours.parallel.contour.QuadEdgeContour;
import telvador.segmentation.activeContours.parallel.control.ControlPoint;

import icy.sequence.Sequence;

import org.apache.commons.math3.geometry.Space;

public abstract class QuadEdgeActiveContour<S extends Space, P extends ControlPoint<S>> extends ActiveContour
{
	protected QuadEdgeContour<P> contour;
	
	public QuadEdgeActiveContour( Sequence seq )
	{
		super( seq );
	}
	
	public QuadEdgeContour<P> getContour()
	{
		return contour;
	}
}
