/*
 * Holds the image sequence a contour works on and runs it through executeContour when used as a
 * Runnable. Subclasses supply the evolution, interruption and adding their result as ROIs.
 */
package telvador.segmentation.activeContours.parallel.manager;

import icy.sequence.Sequence;

public abstract class ActiveContour implements Runnable
{
	protected Sequence	sequence;
	
	public ActiveContour( Sequence seq )
	{
		sequence = seq;
	}
	
	public Sequence getSequence()
	{
		return sequence;
	}
	
	protected abstract void executeContour();
	
	public abstract void interruptContour() throws InterruptedException;
	
	@Override
	public void run()
	{
		executeContour();
	}

	public abstract void addROIResultToSequence(Sequence seq);
}
