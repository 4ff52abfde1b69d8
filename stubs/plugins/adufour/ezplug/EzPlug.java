// Stand-in for EzPlug's plugins.adufour.ezplug.EzPlug: keeps the fields that initialize() adds, in
// order, and lets the host do what Icy's menu and the plug-in's form do: build the form, find a
// field by its label to set it, and run.
package plugins.adufour.ezplug;

import java.util.ArrayList;
import java.util.List;

public abstract class EzPlug
{
	private final List<EzVar<?>> variables = new ArrayList<>();
	
	protected abstract void initialize();
	
	protected abstract void execute();
	
	public abstract void clean();
	
	protected void addEzComponent( EzVar<?> variable )
	{
		variables.add( variable );
	}
	
	/**
	 * Builds the form, as Icy does when the plug-in is opened from its menu.
	 */
	public void createUI()
	{
		variables.clear();
		initialize();
	}
	
	public List<EzVar<?>> getVariables()
	{
		return variables;
	}
	
	/**
	 * @return the form's field with this label, or null if the form has none.
	 */
	public EzVar<?> getVariable( String label )
	{
		for ( EzVar<?> variable: variables )
			if ( variable.getLabel().equals( label ) )
				return variable;
		return null;
	}
	
	/**
	 * Runs the plug-in, as the form's Run button does, and returns when execute() does.
	 */
	public void run()
	{
		execute();
	}
}
