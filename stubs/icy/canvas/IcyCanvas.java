// Stand-in for Icy's icy.canvas.IcyCanvas: a canvas that shows the image at 1:1 scale.
package icy.canvas;

public class IcyCanvas
{
	public double canvasToImageDeltaX( int value )
	{
		return value;
	}
}
