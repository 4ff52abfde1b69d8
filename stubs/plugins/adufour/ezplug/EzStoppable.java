// Stand-in for EzPlug's plugins.adufour.ezplug.EzStoppable: a plug-in whose run the form's Stop
// button can end.
package plugins.adufour.ezplug;

public interface EzStoppable
{
	void stopExecution();
}
