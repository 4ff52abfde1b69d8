// Stand-in for Icy's icy.gui.dialog.MessageDialog: prints the message instead of opening a window.
package icy.gui.dialog;

public class MessageDialog
{
	public static final int	ERROR_MESSAGE	= 0;
	public static final int	WARNING_MESSAGE	= 2;
	
	public static void showDialog( String title, String message, int messageType )
	{
		System.out.println( title + ": " + message );
	}
}
