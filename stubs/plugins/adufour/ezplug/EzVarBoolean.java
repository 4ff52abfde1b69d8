// Stand-in for EzPlug's plugins.adufour.ezplug.EzVarBoolean: a check box of the form.
package plugins.adufour.ezplug;

public class EzVarBoolean extends EzVar<Boolean>
{
	public EzVarBoolean( String label, boolean value )
	{
		super( label, value );
	}
}
