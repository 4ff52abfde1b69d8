// Stand-in for EzPlug's plugins.adufour.ezplug.EzVar: one labelled field of a plug-in's form.
package plugins.adufour.ezplug;

public abstract class EzVar<T>
{
	protected final String	label;
	protected T				value;
	
	protected EzVar( String label, T value )
	{
		this.label = label;
		this.value = value;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public T getValue()
	{
		return value;
	}
	
	public void setValue( T value )
	{
		this.value = value;
	}
	
	@Override
	public String toString()
	{
		return label + " = " + value;
	}
}
