// Example that does Icy's part on the stand-in: it opens an image as a sequence with a polygon ROI,
// builds the plug-in's form, sets it, runs the plug-in and paints the overlays into a PNG file.
// Usage: IMAGE [X,Y ...] ['Label=value' ...]
package example;

import icy.canvas.IcyCanvas;
import icy.image.IcyBufferedImage;
import icy.painter.Overlay;
import icy.sequence.Sequence;
import icy.type.DataType;
import icy.type.geom.Polygon2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

import plugins.adufour.ezplug.EzVar;
import plugins.adufour.ezplug.EzVarBoolean;
import plugins.adufour.ezplug.EzVarDouble;
import plugins.adufour.ezplug.EzVarSequence;
import plugins.kernel.roi.roi2d.ROI2DPolygon;
import plugins.telvador.segmentation.activeContours.parallel.ParallelActiveContours;

public class ParallelActiveContoursExample
{
	public static void main( String[] args ) throws IOException
	{
		IcyBufferedImage image = null;
		Sequence sequence = null;
		if ( args.length > 0 )
		{
			BufferedImage read = ImageIO.read( new File( args[0] ) );
			if ( read == null )
				throw new IOException( "Not an image: " + args[0] );
			image = new IcyBufferedImage( read.getWidth(), read.getHeight(), 1, DataType.BYTE );
			Graphics2D g = image.createGraphics();
			g.drawImage( read, 0, 0, null );
			g.dispose();
			sequence = new Sequence( image );
		}
		
		ParallelActiveContours plugin = new ParallelActiveContours();
		plugin.createUI();
		Polygon2D polygon = new Polygon2D();
		for ( int i = 1; i < args.length; i++ )
		{
			int equals = args[i].indexOf( '=' );
			if ( equals < 0 )
			{
				String[] xy = args[i].split( "," );
				polygon.addPoint( Integer.parseInt( xy[0].trim() ), Integer.parseInt( xy[1].trim() ) );
				continue;
			}
			String label = args[i].substring( 0, equals );
			String value = args[i].substring( equals + 1 );
			EzVar<?> variable = plugin.getVariable( label );
			if ( variable instanceof EzVarDouble )
				( (EzVarDouble) variable ).setValue( Double.valueOf( value ) );
			else if ( variable instanceof EzVarBoolean )
				( (EzVarBoolean) variable ).setValue( Boolean.valueOf( value ) );
			else
				throw new IllegalArgumentException( "The form has no setting labelled '" + label + "'" );
		}
		if ( sequence != null )
		{
			if ( polygon.getPolygon().npoints > 0 )
				sequence.addROI( new ROI2DPolygon( polygon ) );
			( (EzVarSequence) plugin.getVariable( "Sequence" ) ).setValue( sequence );
		}
		plugin.getVariables().forEach( System.out::println );
		
		// Enter stops the run, as the form's Stop button does.
		Thread stopper = new Thread( () ->
		{
			try
			{
				if ( new BufferedReader( new InputStreamReader( System.in ) ).readLine() != null )
					plugin.stopExecution();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		} );
		stopper.setDaemon( true );
		stopper.start();
		
		plugin.run();
		
		if ( sequence == null )
			return;
		for ( ROI2DPolygon roi: sequence.getROIs( ROI2DPolygon.class ) )
			System.out.println( "ROI " + roi.getPoints() + ", " + roi.getNumberOfPoints() + " pixels" );
		
		// Paints as Icy's viewer does: the image, then each overlay through its own paint method.
		BufferedImage picture = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB );
		Graphics2D g = picture.createGraphics();
		g.drawImage( image, 0, 0, null );
		for ( Overlay overlay: sequence.getOverlays( Overlay.class ) )
			overlay.paint( g, sequence, new IcyCanvas() );
		g.dispose();
		File output = new File( "target", "active-contour.png" );
		output.getParentFile().mkdirs();
		ImageIO.write( picture, "png", output );
		System.out.println( "Picture: " + output.getAbsolutePath() );
	}
}
