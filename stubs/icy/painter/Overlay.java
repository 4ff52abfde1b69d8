// Stand-in for Icy's icy.painter.Overlay: something painted over a sequence's image.
package icy.painter;

import icy.canvas.IcyCanvas;
import icy.sequence.Sequence;

import java.awt.Graphics2D;

public abstract class Overlay
{
	/**
	 * The plug-in names this type in a constructor and passes no value of it.
	 */
	public static enum OverlayPriority
	{
	}
	
	public Overlay( String name )
	{
	}
	
	public Overlay( String name, OverlayPriority priority )
	{
	}
	
	public abstract void paint( Graphics2D g, Sequence sequence, IcyCanvas canvas );
	
	/**
	 * Icy asks its viewers to repaint here; this stand-in has no viewer, so the host paints when
	 * it wants a picture.
	 */
	public void painterChanged()
	{
	}
}
