// Stand-in for Icy's icy.image.IcyBufferedImage: an 8-bit grey image, whatever the channel count
// and data type asked for.
package icy.image;

import icy.type.DataType;

import java.awt.image.BufferedImage;

public class IcyBufferedImage extends BufferedImage
{
	public IcyBufferedImage( int width, int height, int numChannel, DataType dataType )
	{
		super( width, height, BufferedImage.TYPE_BYTE_GRAY );
	}
	
	/**
	 * Icy batches change events between beginUpdate and endUpdate; this stand-in sends none.
	 */
	public void beginUpdate()
	{
	}
	
	public void endUpdate()
	{
	}
}
