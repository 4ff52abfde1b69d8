// Stand-in for Icy's icy.gui.frame.progress.AnnounceFrame: prints the announcement instead of
// showing it for some seconds.
package icy.gui.frame.progress;

public class AnnounceFrame
{
	public AnnounceFrame( String message, int liveTime )
	{
		System.out.println( message );
	}
}
