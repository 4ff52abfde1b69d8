// Stand-in for EzPlug's plugins.adufour.ezplug.EzVarDouble: a number field of the form, which keeps
// its value between min and max as the form's spinner does.
package plugins.adufour.ezplug;

public class EzVarDouble extends EzVar<Double>
{
	protected final double	min;
	protected final double	max;
	
	/**
	 * The form starts at min; step is the spinner's increment, which this stand-in has no use for.
	 */
	public EzVarDouble( String label, double min, double max, double step )
	{
		super( label, min );
		this.min = min;
		this.max = max;
	}
	
	@Override
	public void setValue( Double value )
	{
		super.setValue( Math.max( min, Math.min( max, value ) ) );
	}
}
