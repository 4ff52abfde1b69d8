/*
 * Runs the plug-in end to end on a 40x40 byte image with a white anti-aliased disk of radius 12 at
 * its centre and an octagon polygon ROI either around or inside the disk. The form helper builds
 * the plug-in's form, chooses the sequence and applies 'Label=value' settings, and then each test
 * calls run. The tests check the result ROI's pixel count against the disk, the colours the
 * overlays paint, that a second run replaces the overlays, that stopExecution ends a run from
 * another thread, and that bad input is reported. The image field is shared: diskWithOctagon sets
 * it and diskPixels reads it, so diskPixels counts the disk of the last sequence built.
 */
package plugins.telvador.segmentation.activeContours.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import telvador.segmentation.activeContours.parallel.overlay.ActiveClosedContour2DActivePointsOverlay;
import telvador.segmentation.activeContours.parallel.overlay.ActiveClosedContour2DOverlay;

import icy.canvas.IcyCanvas;
import icy.image.IcyBufferedImage;
import icy.painter.Overlay;
import icy.sequence.Sequence;
import icy.type.DataType;
import icy.type.geom.Polygon2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import plugins.adufour.ezplug.EzVar;
import plugins.adufour.ezplug.EzVarBoolean;
import plugins.adufour.ezplug.EzVarDouble;
import plugins.adufour.ezplug.EzVarSequence;
import plugins.kernel.roi.roi2d.ROI2DPolygon;

/**
 * Runs the plug-in as Icy does: the form is built, the sequence and settings are set by label, and
 * execute runs, on a bright disk of radius 12 drawn on a dark 40x40 image.
 */
@Timeout( 120 )
class ParallelActiveContoursTest
{
	static final int		SIZE	= 40;
	static final int		RADIUS	= 12;
	
	/**
	 * Holds the last image that diskWithOctagon drew, so diskPixels must come after that call.
	 */
	IcyBufferedImage		image;
	
	/**
	 * A disk sequence holding an octagon of the given radius around the disk's centre.
	 */
	Sequence diskWithOctagon( double radius, boolean clockwise )
	{
		image = new IcyBufferedImage( SIZE, SIZE, 1, DataType.BYTE );
		Graphics2D g = image.createGraphics();
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g.setColor( Color.WHITE );
		// The disk's bounding box starts at 20 - 12 = 8 and is 24 pixels wide, so the disk spans
		// pixels 8 to 32 on each axis around the centre (20, 20).
		g.fillOval( SIZE / 2 - RADIUS, SIZE / 2 - RADIUS, 2 * RADIUS, 2 * RADIUS );
		g.dispose();
		Sequence sequence = new Sequence( image );
		Polygon2D octagon = new Polygon2D();
		for ( int i = 0; i < 8; i++ )
		{
			// The half-step offset puts every vertex off the axes, at 22.5°, 67.5° and so on. The
			// sign sets the turning direction, and y grows downward in the image. For radius 18
			// the first vertex is at (20 + 16.63, 20 + 6.89), which rounds to (37, 27).
			double angle = ( clockwise ? 1 : -1 ) * ( i + 0.5 ) * Math.PI / 4;
			octagon.addPoint( (int) Math.round( SIZE / 2 + radius * Math.cos( angle ) ),
					(int) Math.round( SIZE / 2 + radius * Math.sin( angle ) ) );
		}
		sequence.addROI( new ROI2DPolygon( octagon ) );
		return sequence;
	}
	
	static ParallelActiveContours form( Sequence sequence, String... settings )
	{
		ParallelActiveContours plugin = new ParallelActiveContours();
		// createUI builds the form's fields, so getVariable can only find them after this call.
		plugin.createUI();
		( (EzVarSequence) plugin.getVariable( "Sequence" ) ).setValue( sequence );
		for ( String setting: settings )
		{
			// Each setting is split at '=', and the value is parsed by the field's type.
			// Boolean.valueOf reads anything other than "true" (in any case) as false. Any field
			// that is not a check box is treated as a number field.
			String[] labelValue = setting.split( "=" );
			EzVar<?> variable = plugin.getVariable( labelValue[0] );
			if ( variable instanceof EzVarBoolean )
				( (EzVarBoolean) variable ).setValue( Boolean.valueOf( labelValue[1] ) );
			else
				( (EzVarDouble) variable ).setValue( Double.valueOf( labelValue[1] ) );
		}
		return plugin;
	}
	
	int diskPixels()
	{
		int count = 0;
		for ( int y = 0; y < SIZE; y++ )
			for ( int x = 0; x < SIZE; x++ )
				if ( image.getRaster().getSample( x, y, 0 ) > 127 )
					count++;
		return count;
	}
	
	void assertResultOnDisk( Sequence sequence )
	{
		List<ROI2DPolygon> rois = sequence.getROIs( ROI2DPolygon.class );
		// The octagon and the result are the only polygon ROIs. The result comes second because
		// the octagon was added first.
		assertEquals( 2, rois.size() );
		double pixels = rois.get( 1 ).getNumberOfPoints();
		// The tolerance is 10% of the disk, which is about ±45 pixels for about 452.
		assertEquals( diskPixels(), pixels, 0.1 * diskPixels(), "pixels inside the result" );
	}
	
	/**
	 * Paints the sequence's overlays on black, as Icy's viewer does, and counts the pixels of each
	 * colour: {yellow, red, green}.
	 */
	static int[] paintedColours( Sequence sequence )
	{
		// A new TYPE_INT_RGB image starts black, so only painted pixels can match a colour.
		BufferedImage picture = new BufferedImage( SIZE, SIZE, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = picture.createGraphics();
		for ( Overlay overlay: sequence.getOverlays( Overlay.class ) )
			overlay.paint( g, sequence, new IcyCanvas() );
		g.dispose();
		int[] counts = new int[3];
		Color[] colours = { Color.YELLOW, Color.RED, Color.GREEN };
		for ( int y = 0; y < SIZE; y++ )
			for ( int x = 0; x < SIZE; x++ )
				for ( int c = 0; c < 3; c++ )
					if ( picture.getRGB( x, y ) == colours[c].getRGB() )
						counts[c]++;
		return counts;
	}
	
	@Test
	void areaConvergenceEndsOnTheDiskWhicheverWayThePolygonTurns()
	{
		for ( boolean clockwise: new boolean[] { true, false } )
		{
			// An octagon of radius 18 lies outside the disk of radius 12, so the contour has to
			// shrink onto it.
			Sequence sequence = diskWithOctagon( RADIUS + 6, clockwise );
			// Jitter across the disk's edge keeps the area variation of so small a disk above the
			// default 0.01, so the criterion is loosened; the run still ends on area variation.
			form( sequence, "Convergence criterion=0.1", "Add result as ROI=true" ).run();
			assertResultOnDisk( sequence );
		}
	}
	
	@Test
	void pointConvergenceEndsOnTheDiskWithEveryPointStable()
	{
		Sequence sequence = diskWithOctagon( RADIUS + 6, true );
		form( sequence, "Used point convergence=true", "Convergence criterion=0.001", "Add result as ROI=true" ).run();
		assertResultOnDisk( sequence );
		int[] colours = paintedColours( sequence );
		// With point convergence, a finished run leaves every active point painted green and none
		// painted red.
		assertTrue( colours[2] > 0, "green points" );
		assertEquals( 0, colours[1], "red points" );
	}
	
	@Test
	void aSecondRunReplacesTheOverlaysThatShowTheContourAndItsActivePoints()
	{
		// An octagon of radius 6 lies inside the disk, so this contour has to grow.
		Sequence sequence = diskWithOctagon( RADIUS - 6, true );
		form( sequence, "Convergence criterion=0.1" ).run();
		List<Overlay> first = sequence.getOverlays( Overlay.class );
		form( sequence, "Convergence criterion=0.1" ).run();
		List<Overlay> second = sequence.getOverlays( Overlay.class );
		
		// Exactly two overlays after two runs means the second run removed the first run's pair
		// before adding its own.
		assertEquals( 2, second.size() );
		assertInstanceOf( ActiveClosedContour2DOverlay.class, second.get( 0 ) );
		assertInstanceOf( ActiveClosedContour2DActivePointsOverlay.class, second.get( 1 ) );
		assertNotSame( first.get( 0 ), second.get( 0 ) );
		assertNotSame( first.get( 1 ), second.get( 1 ) );
		// "Add result as ROI" is left unset, so only the input octagon remains.
		assertEquals( 1, sequence.getROIs( ROI2DPolygon.class ).size(), "no result ROI unless asked" );
		int[] colours = paintedColours( sequence );
		assertTrue( colours[0] > 0, "yellow contour" );
		assertTrue( colours[1] > 0, "red points" );
		assertEquals( 0, colours[2], "green points" );
	}
	
	@Test
	void stopExecutionEndsARunWithinSeconds() throws Exception
	{
		Sequence sequence = diskWithOctagon( RADIUS + 6, true );
		// At the smallest criterion the area never settles enough for the run to end by itself.
		ParallelActiveContours plugin = form( sequence, "Convergence criterion=0.000001" );
		// The run gets its own thread so that the test can stop it while it works.
		Thread run = new Thread( plugin::run );
		run.start();
		// The first overlay shows that the run has started working. The extra 500 ms then shows
		// that it does not end on its own soon.
		while ( sequence.getOverlays( Overlay.class ).isEmpty() )
			Thread.sleep( 10 );
		Thread.sleep( 500 );
		assertTrue( run.isAlive() );
		
		// Time is measured from the stop call. join waits up to 10 s, but the assertion asks for
		// less than 5 s.
		long stop = System.currentTimeMillis();
		plugin.stopExecution();
		run.join( 10000 );
		assertTrue( !run.isAlive() && System.currentTimeMillis() - stop < 5000, "ended in a few seconds" );
	}
	
	@Test
	void invalidInputIsReportedAndNothingRuns()
	{
		Sequence noPolygon = new Sequence( new IcyBufferedImage( SIZE, SIZE, 1, DataType.BYTE ) );
		// A null sequence and a sequence without an image both give the same message. An image
		// with no polygon ROI gives the polygon message.
		Object[][] cases = { { null, "No valid sequence specified." },
				{ new Sequence(), "No valid sequence specified." }, { noPolygon, "No polygon specified." } };
		// The real standard output is kept here so that the finally block can restore it even if
		// run throws.
		PrintStream out = System.out;
		for ( Object[] inputAndMessage: cases )
		{
			Sequence sequence = (Sequence) inputAndMessage[0];
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut( new PrintStream( printed, true ) );
			try
			{
				form( sequence, "Add result as ROI=true" ).run();
			}
			finally
			{
				System.setOut( out );
			}
			assertTrue( printed.toString().contains( (String) inputAndMessage[1] ), printed.toString() );
			assertTrue( !printed.toString().contains( "executed" ), "nothing ran" );
			// The null case has no sequence to inspect. For the others, no overlay and no result
			// ROI may have been added, even though a result was asked for.
			if ( sequence != null )
				assertEquals( 0, sequence.getOverlays( Overlay.class ).size() + sequence.getROIs( ROI2DPolygon.class ).size() );
		}
	}
}
