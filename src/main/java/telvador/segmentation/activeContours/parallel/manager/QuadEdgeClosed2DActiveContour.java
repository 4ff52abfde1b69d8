/*
 * Builds a closed 2D contour from a list of points, each made a ControlPoint2D carrying an image
 * force and a curvature regularization force, all joined into one face. executeContour replaces
 * earlier contour overlays and schedules every point on a point pool. A two-thread global pool
 * runs a convergence check and a 32 ms repaint. Convergence comes when no point is active, or when
 * the area variation falls below stabilityEpsilon. Both pools then shut down, and executeContour
 * returns once the global pool terminates. The contour object is the lock shared by the
 * convergence check and getActiveStablePoints.
 */
package telvador.segmentation.activeContours.parallel.manager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import telvador.segmentation.activeContours.parallel.contour.QuadEdgeContour2D;
import telvador.segmentation.activeContours.parallel.control.ControlPoint2D;
import telvador.segmentation.activeContours.parallel.control.force.ForceImage;
import telvador.segmentation.activeContours.parallel.control.force.LocalCurvatureRegularizationForce;
import telvador.segmentation.activeContours.parallel.overlay.ActiveClosedContour2DActivePointsOverlay;
import telvador.segmentation.activeContours.parallel.overlay.ActiveClosedContour2DOverlay;
import telvador.segmentation.activeContours.parallel.overlay.ActiveContourOverlay;
import telvador.segmentation.activeContours.parallel.util.Image2DInformationCalculator;

import icy.painter.Overlay;
import icy.sequence.Sequence;
import icy.type.geom.Polygon2D;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.math3.geometry.euclidean.twod.Euclidean2D;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import plugins.kernel.roi.roi2d.ROI2DPolygon;

public class QuadEdgeClosed2DActiveContour extends QuadEdgeActiveContour<Euclidean2D, ControlPoint2D>
{
	/**
	 * Runs the per-point update tasks; created in executeContour, so it is null before that.
	 */
	protected ScheduledThreadPoolExecutor	pointsThreadPool;
	/**
	 * Runs the convergence check and the overlay repaint; terminating it is what lets
	 * executeContour return.
	 */
	protected ScheduledThreadPoolExecutor	globalThreadPool;
	
	protected final double					stabilityEpsilon;
	/**
	 * Computes image values and area variation from the sequence and this contour.
	 */
	Image2DInformationCalculator			imageInformationCalculator;
	
	/**
	 * Picks the stop rule: all points inactive when true, area variation below stabilityEpsilon
	 * when false.
	 */
	protected boolean						usePointConvergence;
	
	/**
	 * History size handed to each Image2DInformationCalculator; static, so changing it affects
	 * every instance built afterward.
	 */
	protected static int					maxAreaHistorySize	= 20;
	
	public QuadEdgeClosed2DActiveContour( Sequence seq, List<Vector2D> points, double contourResolution,
			double contourTimeStep, double stabilityEpsilon, Boolean usePointConvergence, double regularizationAlpha )
	{
		super( seq );
		// The contour must exist before the calculator below, which is built on it.
		this.contour = new QuadEdgeContour2D();
		
		this.usePointConvergence = usePointConvergence;
		
		this.imageInformationCalculator = new Image2DInformationCalculator( this.sequence,
				(QuadEdgeContour2D) this.contour, maxAreaHistorySize );
		ForceImage<Euclidean2D> force = new ForceImage<>( this.imageInformationCalculator );
		LocalCurvatureRegularizationForce regForce = new LocalCurvatureRegularizationForce( regularizationAlpha );
		// Collects the ids returned by addPoint in input order; they define the single face added
		// after the loop.
		LinkedList<Integer> pointIds = new LinkedList<>();
		
		for ( Vector2D point: points )
		{
			ControlPoint2D controlPoint = new ControlPoint2D( point, this.contour,
					contourResolution, contourTimeStep, usePointConvergence, stabilityEpsilon );
			controlPoint.addForce( force );
			controlPoint.addForce( regForce );
			Integer pointId = this.contour.addPoint( controlPoint );
			pointIds.add( pointId );
			// The point keeps the id the contour gave it.
			controlPoint.setPointId( pointId );
		}
		// One face through all points in the given order closes the contour.
		this.contour.addFace( pointIds );
		
		this.stabilityEpsilon = stabilityEpsilon;
	}
	
	protected void executeContour()
	{
		System.out.println( "ExecuteContour" );
		
		// Remove previous overlays
		this.sequence.getOverlays( ActiveContourOverlay.class ).forEach( new Consumer<Overlay>()
		{
			@Override
			public void accept( Overlay ol )
			{
				// Clears overlays from earlier runs so they don't stack on the sequence.
				QuadEdgeClosed2DActiveContour.this.sequence.removeOverlay( ol );
			}
		} );
		
		// Add Overlays
		ActiveClosedContour2DOverlay overlay = new ActiveClosedContour2DOverlay( "Active contour", this );
		sequence.addOverlay( overlay );
		ActiveClosedContour2DActivePointsOverlay overlayPoints = new ActiveClosedContour2DActivePointsOverlay(
				"Active points", this );
		sequence.addOverlay( overlayPoints );
		
		// Copies the points so the loop below can drain its own list while the contour's list
		// stays untouched.
		LinkedList<ControlPoint2D> controlPoints = new LinkedList<>( this.contour.getPoints() );
		
		this.globalThreadPool = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool( 2,
				new ThreadFactoryBuilder().setNameFormat( "globalPool-%d" ).build() );
		
		// The pool leaves two processors for the rest; for example, 8 processors give 6 threads,
		// while 1 or 2 give 1.
		pointsThreadPool = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool( Math
				.max( Runtime.getRuntime().availableProcessors() - 2, 1 ),
				new ThreadFactoryBuilder().setNameFormat( "pointPool-%d" ).build() );
		// Cancelled point tasks are dropped from the queue at once instead of waiting there.
		pointsThreadPool.setRemoveOnCancelPolicy( true );
		
		// Fills in image values before any point or checker task starts.
		this.imageInformationCalculator.updateValues();
		
		if ( this.usePointConvergence )
		{
			globalThreadPool.scheduleWithFixedDelay( new Runnable()
			{
				boolean firstRun = true;
				
				@Override
				public void run()
				{
					
					try
					{
						// The first tick only clears firstRun, so checking starts on the second
						// tick, about 200 ms in.
						if ( !firstRun && QuadEdgeClosed2DActiveContour.this.usePointConvergence )
						{
							synchronized ( QuadEdgeClosed2DActiveContour.this.contour )
							{
								// The stop case holds only when no non-null point reports active.
								if ( !QuadEdgeClosed2DActiveContour.this.contour
										.getPoints()
										.stream()
										.filter( x -> x != null )
										.filter(
												( x ) ->
												{
													return x.isActive();
												} )
										.findFirst()
										.isPresent() )
								{
									QuadEdgeClosed2DActiveContour.this.pointsThreadPool.shutdown();
									try
									{
										// Gives running point tasks up to one second, then
										// interrupts whatever is left.
										QuadEdgeClosed2DActiveContour.this.pointsThreadPool.awaitTermination( 1,
												TimeUnit.SECONDS );
										QuadEdgeClosed2DActiveContour.this.pointsThreadPool.shutdownNow();
									}
									catch ( InterruptedException e )
									{
										e.printStackTrace();
									}
									finally
									{
										// Shutting the global pool ends this checker and the
										// repaint task and releases the wait in executeContour.
										globalThreadPool.shutdownNow();
									}
								}
							}
						}
						else if ( firstRun )
						{
							firstRun = false;
						}
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}, 100, 100, TimeUnit.MILLISECONDS );
		}
		else
		{
			globalThreadPool.scheduleWithFixedDelay( new Runnable()
			{
				boolean firstRun = true;
				
				@Override
				public void run()
				{
					// The area mode refreshes image values on each tick before reading the
					// variation.
					QuadEdgeClosed2DActiveContour.this.imageInformationCalculator.updateValues();
					double variation = QuadEdgeClosed2DActiveContour.this.imageInformationCalculator
							.getAreaVariation();
					// For example, with stabilityEpsilon 0.01, a variation of 0.005 on the second
					// tick or later stops the contour, but one on the first tick does not.
					if ( !firstRun && variation < QuadEdgeClosed2DActiveContour.this.stabilityEpsilon )
					{
						QuadEdgeClosed2DActiveContour.this.pointsThreadPool.shutdown();
						try
						{
							// This mode waits for point tasks with no practical time limit.
							QuadEdgeClosed2DActiveContour.this.pointsThreadPool.awaitTermination( Long.MAX_VALUE,
									TimeUnit.DAYS );
						}
						catch ( InterruptedException e )
						{
							e.printStackTrace();
						}
						finally
						{
							globalThreadPool.shutdownNow();
						}
					}
					else if ( firstRun )
					{
						firstRun = false;
					}
				}
			}, 100, 100, TimeUnit.MILLISECONDS );
		}
		
		// add control points to the thread pool
		while ( !controlPoints.isEmpty() )
		{
			ControlPoint2D controlPoint = controlPoints.removeFirst();
			// Null entries in the point list are skipped.
			if ( controlPoint != null )
			{
				addPointToThreadPool( controlPoint );
			}
		}
		
		// Repaints both overlays every 32 ms from now on, until the global pool is shut down.
		globalThreadPool.scheduleAtFixedRate( new Runnable()
		{
			@Override
			public void run()
			{
				overlay.painterChanged();
				overlayPoints.painterChanged();
			}
		}, 0, 32, TimeUnit.MILLISECONDS );
		
		try
		{
			// Blocks the thread that runs this contour until a checker shuts the global pool down.
			globalThreadPool.awaitTermination( Long.MAX_VALUE, TimeUnit.DAYS );
		}
		catch ( InterruptedException e )
		{
			e.printStackTrace();
		}
		
	}
	
	private void addPointToThreadPool( ControlPoint2D controlPoint )
	{
		// Leaves scheduling to the point itself, passing the point pool, the values 100 and 2, and
		// microseconds as the unit.
		controlPoint.addToThreadPool( pointsThreadPool, 100, 2, TimeUnit.MICROSECONDS );
	}
	
	/**
	 * Must follow executeContour, which creates both pools. It waits up to three seconds, and only
	 * for the point pool.
	 */
	public void interruptContour() throws InterruptedException
	{
		pointsThreadPool.shutdown();
		globalThreadPool.shutdown();
		this.pointsThreadPool.awaitTermination( 3, TimeUnit.SECONDS );
	}
	
	public Polygon2D getPolygon()
	{
		// The cast holds because the constructor stores a QuadEdgeContour2D in contour.
		return ( (QuadEdgeContour2D) this.contour ).getPolygon();
	}
	
	@Override
	public void addROIResultToSequence( Sequence seq )
	{
		Polygon2D finalPolygon = getPolygon();
		// Wraps the current polygon as an ROI on the given sequence, which need not be
		// this.sequence.
		ROI2DPolygon roi = new ROI2DPolygon( finalPolygon );
		seq.addROI( roi );
	}
	
	public void getActiveStablePoints( List<Vector2D> activePoints, List<Vector2D> stablePoints )
	{
		synchronized ( this.contour )
		{
			List<ControlPoint2D> points = this.contour.getPoints();
			// Each non-null point goes to activePoints if active, else to stablePoints. Order
			// within each list is not fixed, as the stream is parallel.
			points.parallelStream().filter( x -> x != null ).forEach(
					( p ) ->
					{
						if ( p.isActive() )
							activePoints.add( p.getPosition() );
						else
							stablePoints.add( p.getPosition() );
					} );
		}
	}
	
}
