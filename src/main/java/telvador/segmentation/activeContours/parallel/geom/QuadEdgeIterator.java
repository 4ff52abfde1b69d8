package telvador.segmentation.activeContours.parallel.geom;

import java.util.Iterator;

/**
 * <p>
 * A class to iterate QuadEdges.
 * </p>
 */
public class QuadEdgeIterator implements Iterator<QuadEdge>
{
	/**
	 * Navigation step applied to the current edge to reach the next one.
	 */
	public static enum Operation
	{
		ONext,
		Sym,
		LNext,
		RNext,
		DNext,
		OPrev,
		LPrev,
		RPrev,
		DPrev,
		InvONext,
		InvLNext,
		InvRNext,
		InvDNext
	}
	
	protected final Operation	op;
	protected QuadEdge			currentElement;
	protected final QuadEdge	startElement;
	protected final QuadEdge	endElement;
	private boolean				startingIteration;
	
	/**
	 * <p>
	 * Creates a new {@link QuadEdgeIterator} from a {@code startEdge} to an {@code endEdge} and specifying the
	 * {@code navigationOperation}.
	 * </p>
	 * 
	 * @param startEdge
	 *            Starting {@link QuadEdge} of the iteration.
	 * @param endEdge
	 *            Ending {@link QuadEdge} of the iteration.
	 * @param navigationOperation
	 *            {@link Operation} used for the iteration.
	 */
    public QuadEdgeIterator( QuadEdge startEdge, QuadEdge endEdge, Operation navigationOperation )
	{
		if ( navigationOperation == null ) throw new IllegalArgumentException( "Operation cannot be null." );
		op = navigationOperation;
		startElement = startEdge;
		endElement = endEdge;
		startingIteration = true;
		currentElement = null;
	}
	
	@Override
	public synchronized boolean hasNext()
	{
		// After the first element, this only looks one step ahead without moving, so repeated
		// calls give the same answer.
		if ( !startingIteration )
		{
			// The iteration stops before the step reaches endElement, compared by identity, so
			// endElement is never returned; if endElement equals startElement, one full cycle is
			// walked.
			QuadEdge elem = executeOperation();
			return elem != endElement;
		}
		else
		{
			// A null start gives an empty iteration.
			return startElement != null;
		}
	}
	
	@Override
	public synchronized QuadEdge next()
	{
		if ( startingIteration )
		{
			currentElement = startElement;
			startingIteration = false;
		}
		else
		{
			currentElement = executeOperation();
		}
		return currentElement;
	}
	
	/**
	 * Needs currentElement to be set, so it only works after the first next().
	 */
	protected QuadEdge executeOperation()
	{
		QuadEdge element = null;
		switch ( op )
		{
		case ONext:
			element = currentElement.getONext();
			break;
		case Sym:
			element = currentElement.getSym();
			break;
		case LNext:
			element = currentElement.getLNext();
			break;
		case RNext:
			element = currentElement.getRNext();
			break;
		case DNext:
			element = currentElement.getDNext();
			break;
		case OPrev:
			element = currentElement.getOPrev();
			break;
		case LPrev:
			element = currentElement.getLPrev();
			break;
		case RPrev:
			element = currentElement.getRPrev();
			break;
		case DPrev:
			element = currentElement.getDPrev();
			break;
		case InvONext:
			element = currentElement.getInvONext();
			break;
		case InvLNext:
			element = currentElement.getInvLNext();
			break;
		case InvRNext:
			element = currentElement.getInvRNext();
			break;
		case InvDNext:
			element = currentElement.getInvDNext();
			break;
		}
		return element;
	}
	
}
