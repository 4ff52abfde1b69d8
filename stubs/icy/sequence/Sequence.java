// Stand-in for Icy's icy.sequence.Sequence: one 2D image with its ROIs and overlays.
package icy.sequence;

import icy.image.IcyBufferedImage;
import icy.painter.Overlay;
import icy.roi.ROI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class Sequence
{
	protected final IcyBufferedImage		image;
	// Copy-on-write lists, since the plug-in adds and removes from its own thread while the host
	// reads them.
	protected final List<ROI>				rois		= new CopyOnWriteArrayList<>();
	protected final List<Overlay>			overlays	= new CopyOnWriteArrayList<>();
	
	/**
	 * Creates an empty sequence, with no image.
	 */
	public Sequence()
	{
		this( null );
	}
	
	public Sequence( IcyBufferedImage image )
	{
		this.image = image;
	}
	
	public boolean isEmpty()
	{
		return image == null;
	}
	
	public int getSizeX()
	{
		return image == null ? 0 : image.getWidth();
	}
	
	public int getSizeY()
	{
		return image == null ? 0 : image.getHeight();
	}
	
	/**
	 * The stand-in holds a single time point and slice, so t and z are not read.
	 */
	public double getData( int t, int z, int c, int y, int x )
	{
		return image.getRaster().getSample( x, y, c );
	}
	
	public double getDataTypeMax()
	{
		return 255;
	}
	
	public void addROI( ROI roi )
	{
		rois.add( roi );
	}
	
	public <T extends ROI> List<T> getROIs( Class<T> roiClass )
	{
		return rois.stream().filter( roiClass::isInstance ).map( roiClass::cast ).collect( Collectors.toList() );
	}
	
	public int getROICount( Class<? extends ROI> roiClass )
	{
		return getROIs( roiClass ).size();
	}
	
	public void addOverlay( Overlay overlay )
	{
		overlays.add( overlay );
	}
	
	public void removeOverlay( Overlay overlay )
	{
		overlays.remove( overlay );
	}
	
	public <T extends Overlay> List<T> getOverlays( Class<T> overlayClass )
	{
		return overlays.stream().filter( overlayClass::isInstance ).map( overlayClass::cast )
				.collect( Collectors.toList() );
	}
}
