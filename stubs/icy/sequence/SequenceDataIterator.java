// Stand-in for Icy's icy.sequence.SequenceDataIterator: walks every pixel of the sequence's image
// in row order.
package icy.sequence;

public class SequenceDataIterator
{
	protected final Sequence	sequence;
	protected int				x	= 0;
	protected int				y	= 0;
	
	public SequenceDataIterator( Sequence sequence )
	{
		this.sequence = sequence;
	}
	
	public boolean done()
	{
		return y >= sequence.getSizeY() || sequence.getSizeX() == 0;
	}
	
	public double get()
	{
		return sequence.getData( 0, 0, 0, y, x );
	}
	
	public void next()
	{
		if ( ++x >= sequence.getSizeX() )
		{
			x = 0;
			y++;
		}
	}
}
