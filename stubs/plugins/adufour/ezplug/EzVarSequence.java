// Stand-in for EzPlug's plugins.adufour.ezplug.EzVarSequence: the form's sequence chooser, unset at
// first.
package plugins.adufour.ezplug;

import icy.sequence.Sequence;

public class EzVarSequence extends EzVar<Sequence>
{
	public EzVarSequence( String label )
	{
		super( label, null );
	}
}
