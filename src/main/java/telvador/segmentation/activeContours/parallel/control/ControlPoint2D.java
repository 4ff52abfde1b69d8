/*
 * A 2D point of an active contour that reschedules itself on a ScheduledThreadPoolExecutor. Each
 * movePoint run locks the contour and finds this point's two neighbours through the quad-edge
 * graph. It removes the point if a neighbour is too close, inserts and schedules midpoints if a
 * neighbour is too far, then moves by the summed forces. With point convergence on, it also keeps
 * a position history and stops itself once it and both neighbours are stable. setPointId and
 * addToThreadPool must both have been called before runs or cancellation.
 */
package telvador.segmentation.activeContours.parallel.control;

import telvador.segmentation.activeContours.parallel.contour.QuadEdgeContour;
import telvador.segmentation.activeContours.parallel.control.force.Force;
import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdge;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.geometry.euclidean.twod.Euclidean2D;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class ControlPoint2D extends ControlPoint<Euclidean2D> {

	protected QuadEdgeContour<? super ControlPoint2D> contour;
	protected Integer pointId;
	protected Integer iterationNumber;
	protected boolean isActive;
	protected boolean isStable;
	
	// Movement history attributes
	protected LinkedList<Vector2D> movementHistory;
	/**
	 * Static, so the limit of 40 stored positions applies to every instance.
	 */
	protected static int maxMovementHistorySize = 40;
	/**
	 * movementHistory and convergenceEpsilon are only set when this is true; all history code
	 * checks it first.
	 */
	protected boolean usePointConvergence;
	protected double convergenceEpsilon;
	
	/**
	 * Target spacing between neighbours: a neighbour closer than 0.6 times this triggers removal,
	 * and one farther than 1.4 times triggers insertion.
	 */
	private double contourResolution;
	private double contourTimeStep;
	
	/**
	 * Kept so that midpoints created in movePoint can be scheduled on the same pool with the same
	 * timing.
	 */
	protected ScheduledThreadPoolExecutor threadPool;
	private long initDelay;
	private long period;
	private TimeUnit unit;
	
	private ScheduledFuture<?> scheduledFuture;

	/**
	 * pointId is not assigned here; it comes from setPointId once the point has been added to the
	 * contour.
	 */
	public ControlPoint2D(Vector2D position, QuadEdgeContour<? super ControlPoint2D> contour, double contourResolution, double contourTimeStep, boolean usePointConvergence, double convergenceEpsilon) {
		super(position);
		this.contour = contour;
		this.contourResolution = contourResolution;
		this.contourTimeStep = contourTimeStep;
		this.scheduledFuture = null;
		this.usePointConvergence = usePointConvergence;
		if (this.usePointConvergence) {
			movementHistory = new LinkedList<Vector2D>();
			this.convergenceEpsilon = convergenceEpsilon;
		}
		iterationNumber = 0;
		isActive = true;
		isStable = false;
	}
	
	@Override
	public Vector2D getPosition() {
		return (Vector2D) super.getPosition();
	}
	
	@Override
	public Vector2D getNormal() {
		// Averages unit perpendiculars, each (-dy, dx), of four edges near this point; e.g. a
		// difference of (1,0) gives (0,1).
		GeometricalQuadEdge<Integer,Integer,Boolean, String> edge1 = contour.getPointMainEdge(pointId);
		
		// Same edge choice as movePoint and getNeighborPoints: without a left face, the previous
		// edge around the origin is used.
		if (!edge1.isLeftSet()) {
			edge1 = edge1.getOPrev();
		}
		
		ControlPoint2D orig = (ControlPoint2D) contour.getPoint(edge1.getOrigin());
		ControlPoint2D dest = (ControlPoint2D) contour.getPoint(edge1.getDestination());
		
		Vector2D diff = dest.getPosition().subtract(orig.getPosition());
		Vector2D normal1 = new Vector2D(-diff.getY(), diff.getX()).normalize();
		
		GeometricalQuadEdge<Integer,Integer,Boolean, String> edge2 = edge1.getONext();

		// For the other three edges the roles are swapped, so the difference is origin minus
		// destination.
		dest = (ControlPoint2D) contour.getPoint(edge2.getOrigin());
		orig = (ControlPoint2D) contour.getPoint(edge2.getDestination());
		
		Vector2D diff2 = dest.getPosition().subtract(orig.getPosition());
		Vector2D normal2 = new Vector2D(-diff2.getY(), diff2.getX()).normalize();
		
		edge1 = edge1.getDNext();
		
		dest = (ControlPoint2D) contour.getPoint(edge1.getOrigin());
		orig = (ControlPoint2D) contour.getPoint(edge1.getDestination());
		
		Vector2D diff3 = dest.getPosition().subtract(orig.getPosition());
		Vector2D normal3 = new Vector2D(-diff3.getY(), diff3.getX()).normalize();
		
		edge2 = edge2.getRPrev();
		
		dest = (ControlPoint2D) contour.getPoint(edge2.getOrigin());
		orig = (ControlPoint2D) contour.getPoint(edge2.getDestination());
		
		Vector2D diff4 = dest.getPosition().subtract(orig.getPosition());
		Vector2D normal4 = new Vector2D(-diff4.getY(), diff4.getX()).normalize();
		
		// Vector2D.normalize throws MathArithmeticException if any edge or the final sum has zero
		// length.
		return normal1.add(normal2).add(normal3).add(normal4).normalize();
	}

	@Override
	protected synchronized void movePoint() {
		// Counts every run, including a run that ends by removing the point; checkConvergence
		// needs more than 100.
		iterationNumber++;
		// Every point of the contour locks it here, so point runs on one contour are serialised
		// and topology edits cannot interleave.
		synchronized (contour) {
			GeometricalQuadEdge<Integer,Integer,Boolean, String> edge1 = contour.getPointMainEdge(pointId);
			
			Integer neighborPointId1 = edge1.getDestination();
			ControlPoint2D neighborControlPoint1 = (ControlPoint2D) contour.getPoint(neighborPointId1);

			GeometricalQuadEdge<Integer,Integer,Boolean, String> edge2;
			Integer neighborPointId2;
			ControlPoint2D neighborControlPoint2;

			// After this branch neighbour 1 is always edge1's destination and neighbour 2 edge2's,
			// matching getNeighborPoints.
			if (!edge1.isLeftSet()) {
				edge2 = edge1;
				neighborPointId2 = neighborPointId1;
				neighborControlPoint2 = neighborControlPoint1;
				
				edge1 = edge1.getOPrev();
				neighborPointId1 = edge1.getDestination();
				neighborControlPoint1 = (ControlPoint2D) contour.getPoint(neighborPointId1);
			}
			else {
				edge2 = edge1.getONext();
				neighborPointId2 = edge2.getDestination();
				neighborControlPoint2 = (ControlPoint2D) contour.getPoint(neighborPointId2);
			}
			
			double dist1 = neighborControlPoint1.getPosition().distance(getPosition());
			double dist2 = neighborControlPoint2.getPosition().distance(getPosition());
			
			// With resolution 10 a neighbour at 5.9 is below 6. The point is closed into a
			// triangle with its neighbours, detached from the contour and unscheduled, and it does
			// not move.
			if (dist1 < 0.6*contourResolution || dist2 < 0.6*contourResolution) {
				List<Integer> pointIds = new ArrayList<>();
				pointIds.add(neighborPointId2);
				pointIds.add(neighborPointId1);
				pointIds.add(pointId);
				contour.addFaceWithExistingPointList(pointIds);
				contour.isolatePoint(pointId, true, true);
				cancelEvolution();
				isStable = true;
				return;
			}
			
			// With resolution 10 a neighbour at 15 exceeds 14. A point at (0,0) with a neighbour
			// at (15,0) gets a new point at (7.5,0), which shares the same Force objects.
			if (dist1 > 1.4*contourResolution) {
				Vector2D vectorToAdd = neighborControlPoint1.getPosition().subtract(getPosition());
				vectorToAdd = vectorToAdd.scalarMultiply(0.5);
				
				Vector2D midPoint = getPosition().add(vectorToAdd);
				
				ControlPoint2D midControlPoint = new ControlPoint2D(midPoint, contour, contourResolution, contourTimeStep, usePointConvergence, convergenceEpsilon);
				forces.forEach(x -> midControlPoint.addForce(x));

				Integer midPointId = contour.addPoint(midControlPoint);
				// The id is set before scheduling, because a run reads pointId.
				midControlPoint.setPointId(midPointId);
				if (usePointConvergence)
					midControlPoint.movementHistory.addAll(movementHistory);
				List<Integer> pointIds = new ArrayList<>();
				pointIds.add(midPointId);
				pointIds.add(neighborPointId1);
				pointIds.add(pointId);
				contour.addFaceWithExistingPointList(pointIds);
				// A triangle face is added and the old edge is removed with face fusion, which
				// places the midpoint between this point and the neighbour.
				contour.removeEdgeWithFaceFusion(edge1.getSym());
				midControlPoint.addToThreadPool(threadPool, initDelay, period, unit);
			}
			if (dist2 > 1.4*contourResolution) {
				Vector2D vectorToAdd = neighborControlPoint2.getPosition().subtract(getPosition());
				vectorToAdd = vectorToAdd.scalarMultiply(0.5);
				
				Vector2D midPoint = getPosition().add(vectorToAdd);
				
				ControlPoint2D midControlPoint = new ControlPoint2D(midPoint, contour, contourResolution, contourTimeStep, usePointConvergence, convergenceEpsilon);
				forces.forEach(x -> midControlPoint.addForce(x));

				Integer midPointId = contour.addPoint(midControlPoint);
				midControlPoint.setPointId(midPointId);
				if (usePointConvergence)
					midControlPoint.movementHistory.addAll(movementHistory);
				List<Integer> pointIds = new ArrayList<>();
				pointIds.add(midPointId);
				pointIds.add(pointId);
				pointIds.add(neighborPointId2);
				// Mirror of the first insertion, but the vertex order is mid, this, neighbour, and
				// edge2 itself, not its Sym, is removed.
				contour.addFaceWithExistingPointList(pointIds);
				contour.removeEdgeWithFaceFusion(edge2);
				midControlPoint.addToThreadPool(threadPool, initDelay, period, unit);
			}
	
			Vector2D evolutionVector = new Vector2D(0.0,0.0);
			// If a force throws, the error is printed and the sum so far is kept, so later forces
			// are skipped for this step.
			try	{
				for(Force<Euclidean2D> force:forces) {
					evolutionVector = evolutionVector.add(force.computeForce(this));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}			
			// E.g. summed forces (2,-1) with time step 0.5 move the point by (1,-0.5).
			evolutionVector = evolutionVector.scalarMultiply(contourTimeStep);
			
			Vector2D newPosition = ((Vector2D) position).add(evolutionVector);		
			position = newPosition;
			
			if (usePointConvergence) {
				// Drops the oldest entry first, so at most 40 positions are kept.
				if (movementHistory.size() >= maxMovementHistorySize) 
					movementHistory.removeFirst();
				
				movementHistory.add((Vector2D)(position));	
				checkConvergence();
			}
		}
	}
	
	/**
	 * Compares the mean step length with the mean distance to the two neighbours. For example,
	 * 0.01 over 10 gives 0.001, which converges when epsilon is 0.01 and the history is full after
	 * over 100 runs. isStable is not reset to false in this class, and scheduling stops only once
	 * both neighbours are stable too.
	 */
	private void checkConvergence() {
		Vector2D meanDirection = getMeanDirection();
		List<ControlPoint2D> neighs = getNeighborPoints();
		if (meanDirection != null) {
			double meanDirectionLength = meanDirection.getNorm();
			double meanLength = neighs.parallelStream().map(ControlPoint2D::getPosition).mapToDouble(p->p.subtract(getPosition()).getNorm()).average().getAsDouble();
			if (movementHistory.size() >= maxMovementHistorySize && iterationNumber > 100) { // Minimum number of iterations to converge
				if (meanDirectionLength/meanLength < convergenceEpsilon) {
					isStable = true;
					if (!neighs.stream().filter(x->!x.isStable).findFirst().isPresent())
						cancelEvolution();
				}
			}
		}
	}

	/**
	 * Returns null with fewer than two positions. Otherwise it keeps a running mean of consecutive
	 * displacements, mean += (d - mean)/k. History (0,0),(1,0),(3,0) gives (1,0) and then (1.5,0),
	 * the same as (last - first)/(n - 1).
	 */
	private Vector2D getMeanDirection() {
		if (movementHistory.isEmpty())
			return null;
		if (movementHistory.size() == 1)
			return null;
		
		// Compute mean direction		
		boolean first = true;
		Vector2D prev = null;
		Vector2D mean = new Vector2D(0.0,0.0);
		int analyzed = 0;
		for (Vector2D p:movementHistory) {
			if (first)
				first = false;
			else {
				Vector2D d = p.subtract(prev).subtract(mean);
				analyzed++;
				mean = d.scalarMultiply(1.0/analyzed).add(mean);
			}
			prev = p;
		}
		return mean;
	}
	
	/**
	 * cancel(false) lets a run already in progress finish but stops later ones. It uses the future
	 * stored by addToThreadPool.
	 */
	public void cancelEvolution() {
	    isActive = false;
		scheduledFuture.cancel(false);
	}

	/**
	 * Uses the same monitor as movePoint, so the id cannot change during a run.
	 */
	public synchronized void setPointId(Integer pointId) {
		this.pointId = pointId;
	}
	
	/**
	 * With fixed delay, period is the gap between the end of one run and the start of the next. If
	 * the pool is shut down nothing is scheduled and scheduledFuture keeps its previous value.
	 */
	public void addToThreadPool(ScheduledThreadPoolExecutor threadPool, long initialDelay, long period, TimeUnit unit) {
		this.threadPool = threadPool;
		this.initDelay = initialDelay;
		this.period = period;
		this.unit = unit;
		if (!threadPool.isShutdown())
			this.scheduledFuture = threadPool.scheduleWithFixedDelay(this, initialDelay, period, unit);
	}
	
	/**
	 * Returns the two neighbours in movePoint's order; if both edges end at the same point, it
	 * appears twice.
	 */
	public List<ControlPoint2D> getNeighborPoints() {
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge1 = contour.getPointMainEdge(pointId);
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge2;
		if (!edge1.isLeftSet()) {
			edge2 = edge1;
			edge1 = edge1.getOPrev();
		} else {
			edge2 = edge1.getONext();
		}
		List<ControlPoint2D> res = new ArrayList<>();
		ControlPoint2D n1 = (ControlPoint2D) contour.getPoint(edge1.getDestination());
		ControlPoint2D n2 = (ControlPoint2D) contour.getPoint(edge2.getDestination());
		res.add(n1);
		res.add(n2);
		return res;
	}

	public boolean isActive() {
		return isActive;
	}
	
}
