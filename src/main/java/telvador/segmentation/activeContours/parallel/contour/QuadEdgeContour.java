/*
 * Keeps a planar mesh as a quad-edge structure, with points and faces held by integer ids whose
 * freed slots are reused. Each point id maps to the primal edges leaving it, and each face id maps
 * to its dual edges. Two origin-change listeners attached to every new edge keep those maps in
 * step as edges are relinked. Faces are added by checking a point loop, creating the missing
 * edges, reordering each point's edge ring, and then stamping the new face id as left face around
 * the loop. Removals unset faces and disconnect edges, and a point can be freed only once it has
 * no edges.
 */
package telvador.segmentation.activeContours.parallel.contour;

import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdge;
import telvador.segmentation.activeContours.parallel.geom.GeometricalQuadEdgeIterator;
import telvador.segmentation.activeContours.parallel.geom.QuadEdgeIterator;
import telvador.segmentation.activeContours.parallel.geom.listener.OriginChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public abstract class QuadEdgeContour<PointType> {

	/**
	 * Slot index is the point id; a freed slot holds null, so scans and counts must skip nulls.
	 */
	protected ArrayList<PointType> points;
	/**
	 * TRUE marks a face in use and false a freed face.
	 */
	protected ArrayList<Boolean> faces;

	/**
	 * Point id to the primal edges whose origin is that point; the first entry serves as the
	 * point's main edge. The point listener keeps these lists up to date, and addPoint creates a
	 * fresh empty list for every id it hands out.
	 */
	protected Map<Integer, LinkedList<GeometricalQuadEdge<Integer, Integer, Boolean, String>>> pointsEdges;
	/**
	 * Face id to the dual edges whose origin is that face; the face listener drops the key once
	 * its list empties.
	 */
	protected Map<Integer, LinkedList<GeometricalQuadEdge<Integer, Integer, String, Boolean>>> facesEdges;

	/**
	 * Min-heaps, so the smallest freed id is reused first.
	 */
	protected PriorityQueue<Integer> freePointIds;
	protected PriorityQueue<Integer> freeFaceIds;

	public QuadEdgeContour() {
		points = new ArrayList<>();
		faces = new ArrayList<>();

		pointsEdges = new HashMap<>();
		facesEdges = new HashMap<>();

		freePointIds = new PriorityQueue<>();
		freeFaceIds = new PriorityQueue<>();
	}

	/**
	 * Reuses the smallest freed id when there is one; for example, after ids 3 and 1 are freed the
	 * next call returns 1, and only then does the list grow. The edge list is reset in both cases,
	 * so a reused id starts with no edges.
	 */
	public synchronized Integer addPoint(PointType point) {
		Integer pointId;
		if (!freePointIds.isEmpty())
		{
			pointId = freePointIds.remove();
			points.set(pointId, point);
		} else
		{
			pointId = points.size();
			points.add(point);
		}
		pointsEdges.put(pointId, new LinkedList<>());
		return pointId;
	}

	/**
	 * Linear scan by equals that skips freed slots; if equal points were stored twice, the lowest
	 * id wins, and null means not found.
	 */
	public Integer getPointId(PointType point) {
		for (int i = 0; i < points.size(); i++)
			if (points.get(i) != null && points.get(i).equals(point))
				return i;
		return null;
	}

	/**
	 * Freed ids also give null here, because removePoint nulls their slot.
	 */
	public PointType getPoint(Integer pointId) {
		if ((pointId != null) && (pointId < points.size()))
			return points.get(pointId);
		return null;
	}

	/**
	 * Lowest live point id, or null when every slot is freed or the list is empty.
	 */
	public Integer getMainPointId() {
		for (int i = 0; i < points.size(); i++)
			if (points.get(i) != null)
				return i;
		return null;
	}

	/**
	 * Returns the backing list itself, freed slots included as nulls.
	 */
	public List<PointType> getPoints() {
		return points;
	}

	public List<Boolean> getFaces() {
		return faces;
	}

	protected synchronized Integer getNextAvailableFaceId() {
		Integer newFaceId;
		if (!freeFaceIds.isEmpty())
		{
			newFaceId = freeFaceIds.remove();
			faces.set(newFaceId, true);
		} else
		{
			newFaceId = faces.size();
			faces.add(true);
		}
		return newFaceId;
	}

	/**
	 * With addPoints true, both points are always appended as new entries even if equal points
	 * already exist; with false, each must already be stored or the lookup yields null and the
	 * edge is refused.
	 */
	public synchronized GeometricalQuadEdge<Integer, Integer, Boolean, String> addPointEdge(PointType orig, PointType dest, boolean addPoints) {
		if ((orig == null) || (dest == null) || (orig.equals(dest)))
			return null;
		Integer origId;
		Integer destId;
		if (addPoints)
		{
			origId = addPoint(orig);
			destId = addPoint(dest);
		} else
		{
			origId = getPointId(orig);
			destId = getPointId(dest);
		}
		return addPointEdge(origId, destId);
	}

	/**
	 * Refuses null or equal ids, freed points, and two ids holding equal points. An edge already
	 * joining the pair is returned rather than duplicated, and either end whose main edge reports
	 * isOriginInternal blocks the insertion with a message.
	 */
	public synchronized GeometricalQuadEdge<Integer, Integer, Boolean, String> addPointEdge(Integer origId, Integer destId) {
		if ((origId == null) || (destId == null) || (origId.equals(destId)))
			return null;
		if ((getPoint(origId) == null) || (getPoint(destId) == null) || (getPoint(origId).equals(getPoint(destId))))
			return null;

		GeometricalQuadEdge<Integer, Integer, Boolean, String> existingEdge = getPointEdge(origId, destId);
		if (existingEdge != null)
		{
			return existingEdge;
		}

		if (pointsEdges.get(origId).size() > 0)
		{
			GeometricalQuadEdge<Integer, Integer, Boolean, String> eOrigin = getPointMainEdge(origId);
			if (eOrigin.isOriginInternal())
			{
				System.err.println("No room for a new edge in the origin() ring");
				return null;
			}
		}

		if (pointsEdges.get(destId).size() > 0)
		{
			GeometricalQuadEdge<Integer, Integer, Boolean, String> eDestination = getPointMainEdge(destId);
			if (eDestination.isOriginInternal())
			{
				System.err.println("No room for a new edge in the destination() ring");
				return null;
			}
		}

		return addPointEdgeWithSecurePoints(origId, destId);
	}

	/**
	 * Builds one edge as four quad-edge records: the origin-to-destination primal, its reverse,
	 * and two duals whose origins are faces. Rot cycles odEdge, odDualEdge, doEdge, doDualEdge and
	 * back to odEdge.
	 */
	private synchronized GeometricalQuadEdge<Integer, Integer, Boolean, String> addPointEdgeWithSecurePoints(final Integer origId, final Integer destId) {
		OriginChangeListener<Integer, Integer, Boolean, String> pointEdgeListener = new OriginChangeListener<Integer, Integer, Boolean, String>() {

			@Override
			public synchronized boolean onChange(GeometricalQuadEdge<Integer, Integer, Boolean, String> edge, Integer oldOriginId, Integer newOriginId)
			{
				// Same reference or both null means nothing moved; the equals check below catches
				// equal boxed ids that are distinct objects.
				if (oldOriginId == newOriginId)
					return false;
				if (oldOriginId != null)
				{
					if (newOriginId != null)
					{
						if (oldOriginId.equals(newOriginId))
							return false;
						// Moves the edge from the old point's list to the new one, so the point id
						// given by getOrigin and the pointsEdges key stay the same.
						pointsEdges.get(oldOriginId).remove(edge);
						pointsEdges.get(newOriginId).add(edge);
					} else
					{
						pointsEdges.get(oldOriginId).remove(edge);
					}
				} else if (newOriginId != null)
					pointsEdges.get(newOriginId).add(edge);
				return true;
			}

		};

		// When a face loses its last dual edge, the face id is freed: faces gets false in its slot
		// and the id joins freeFaceIds.
		OriginChangeListener<Integer, Integer, String, Boolean> faceEdgeListener = new OriginChangeListener<Integer, Integer, String, Boolean>() {

			@Override
			public synchronized boolean onChange(GeometricalQuadEdge<Integer, Integer, String, Boolean> edge, Integer oldOriginId, Integer newOriginId)
			{
				if (oldOriginId == newOriginId)
					return false;
				if (oldOriginId != null)
				{
					List<GeometricalQuadEdge<Integer, Integer, String, Boolean>> oldFaceEdges = facesEdges.get(oldOriginId);
					if (newOriginId != null)
					{
						if (oldOriginId.equals(newOriginId))
							return false;
						if (oldFaceEdges.remove(edge))
							if (oldFaceEdges.isEmpty())
							{
								facesEdges.remove(oldOriginId);
								faces.set(oldOriginId, false);
								freeFaceIds.add(oldOriginId);
							}
						// Requires the new face's list to exist already; the private addFace puts
						// it into facesEdges before any setLeft call.
						facesEdges.get(newOriginId).add(edge);
					} else
					{
						if (oldFaceEdges.remove(edge))
							if (oldFaceEdges.isEmpty())
							{
								facesEdges.remove(oldOriginId);
								faces.set(oldOriginId, false);
								freeFaceIds.add(oldOriginId);
							}
					}
				} else if (newOriginId != null)
					facesEdges.get(newOriginId).add(edge);
				return true;
			}

		};
		GeometricalQuadEdge<Integer, Integer, Boolean, String> odEdge = new GeometricalQuadEdge<>();
		// Listeners are attached before any setOriginID call, so every origin change these records
		// report reaches pointsEdges and facesEdges.
		odEdge.addOriginChangeListener(pointEdgeListener);
		GeometricalQuadEdge<Integer, Integer, String, Boolean> odDualEdge = new GeometricalQuadEdge<>();
		odDualEdge.addOriginChangeListener(faceEdgeListener);
		GeometricalQuadEdge<Integer, Integer, Boolean, String> doEdge = new GeometricalQuadEdge<>();
		doEdge.addOriginChangeListener(pointEdgeListener);
		GeometricalQuadEdge<Integer, Integer, String, Boolean> doDualEdge = new GeometricalQuadEdge<>();
		doDualEdge.addOriginChangeListener(faceEdgeListener);

		// Each primal half starts as its own one-edge ONext ring, as for an isolated edge, while
		// the two duals point to each other.
		odEdge.setONext(odEdge);
		odEdge.setRot(odDualEdge);

		odDualEdge.setONext(doDualEdge);
		odDualEdge.setRot(doEdge);

		doEdge.setONext(doEdge);
		doEdge.setRot(doDualEdge);

		doDualEdge.setONext(odDualEdge);
		doDualEdge.setRot(odEdge);

		odEdge.setOriginID(origId);
		// Neither side has a face yet; faces are assigned only by addFace.
		odDualEdge.setOriginID(null);
		doEdge.setOriginID(destId);
		doDualEdge.setOriginID(null);
		GeometricalQuadEdge<Integer, Integer, Boolean, String> eOrigin = getPointMainEdge(origId);
		GeometricalQuadEdge<Integer, Integer, Boolean, String> eDestination = getPointMainEdge(destId);

		// Splices each half into the ring at its end point, after the next border edge whose left
		// face is unset.
		eOrigin.insertAfterNextBorderEdgeWithUnsetLeft(odEdge, null);
		eDestination.insertAfterNextBorderEdgeWithUnsetLeft(doEdge, null);
		return odEdge;
	}

	public GeometricalQuadEdge<Integer, Integer, Boolean, String> getPointMainEdge(PointType point) {
		Integer pointId = getPointId(point);
		return getPointMainEdge(pointId);
	}

	/**
	 * getOrDefault means unknown or freed ids give null instead of failing.
	 */
	public GeometricalQuadEdge<Integer, Integer, Boolean, String> getPointMainEdge(Integer pointId) {
		LinkedList<GeometricalQuadEdge<Integer, Integer, Boolean, String>> edges = pointsEdges.getOrDefault(pointId, new LinkedList<>());
		return edges.isEmpty() ? null : edges.getFirst();
	}

	public GeometricalQuadEdge<Integer, Integer, Boolean, String> getPointEdge(PointType orig, PointType dest) {
		Integer origId = getPointId(orig);
		Integer destId = getPointId(dest);
		return getPointEdge(origId, destId);
	}

	/**
	 * Walks the ONext ring around the origin and returns the first edge ending at destId; it gives
	 * null if the point has no edges, the walk yields null, or no edge matches.
	 */
	public GeometricalQuadEdge<Integer, Integer, Boolean, String> getPointEdge(Integer origId, Integer destId) {
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointMainEdge(origId);
		if (edge == null)
			return null;
		GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String> it = new GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String>(edge, edge, QuadEdgeIterator.Operation.ONext);
		while (it.hasNext())
		{
			GeometricalQuadEdge<Integer, Integer, Boolean, String> candidateEdge = it.next();
			if (candidateEdge == null)
				return null;
			if (candidateEdge.getDestination().equals(destId))
				return candidateEdge;
		}
		return null;
	}

	public GeometricalQuadEdge<Integer, Integer, String, Boolean> getFaceMainEdge(Integer faceId) {
		LinkedList<GeometricalQuadEdge<Integer, Integer, String, Boolean>> edges = facesEdges.getOrDefault(faceId, new LinkedList<>());
		return edges.isEmpty() ? null : edges.getFirst();
	}

	/**
	 * Same walk as getPointEdge, but over the dual ring around a face.
	 */
	public GeometricalQuadEdge<Integer, Integer, String, Boolean> getFaceEdge(Integer origFaceId, Integer destFaceId) {
		GeometricalQuadEdge<Integer, Integer, String, Boolean> edge = getFaceMainEdge(origFaceId);
		if (edge == null)
			return null;
		GeometricalQuadEdgeIterator<Integer, Integer, String, Boolean> it = new GeometricalQuadEdgeIterator<Integer, Integer, String, Boolean>(edge, edge, QuadEdgeIterator.Operation.ONext);
		while (it.hasNext())
		{
			GeometricalQuadEdge<Integer, Integer, String, Boolean> candidateEdge = it.next();
			if (candidateEdge == null)
				return null;
			if (candidateEdge.getDestination().equals(destFaceId))
				return candidateEdge;
		}
		return null;
	}

	public synchronized void removePoint(PointType point) {
		Integer pointId = getPointId(point);
		removePoint(pointId);
	}

	/**
	 * Only isolated points are freed; a point with any edge is kept and a message is printed.
	 */
	public synchronized void removePoint(Integer pointId) {
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointMainEdge(pointId);
		if (edge != null)
		{
			System.err.println("Point is not isolated. Point is not deleted.");
			return;
		}
		pointsEdges.remove(pointId);
		points.set(pointId, null);
		freePointIds.add(pointId);
	}

	public synchronized void isolatePoint(PointType point, boolean fusionFaces, boolean removePoint) {
		Integer pointId = getPointId(point);
		isolatePoint(pointId, fusionFaces, removePoint);
	}

	/**
	 * Silently ignores unknown or already freed ids.
	 */
	public synchronized void isolatePoint(Integer pointId, boolean fusionFaces, boolean removePoint) {
		if ((pointId == null) || (pointId < 0) || (pointId >= points.size()) || (points.get(pointId) == null))
			return;

		if (pointsEdges.get(pointId).isEmpty())
		{
			if (removePoint)
				removePoint(pointId);
			return;
		}
		GeometricalQuadEdge<Integer, Integer, Boolean, String> entry = getPointMainEdge(pointId);
		LinkedList<GeometricalQuadEdge<Integer, Integer, Boolean, String>> edgesToDelete = new LinkedList<>();
		// The ring is copied in full before any removal, so edge removals do not change the ring
		// while it is being walked.
		GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String> edgeIt = new GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String>(entry, entry, QuadEdgeIterator.Operation.ONext);
		while (edgeIt.hasNext())
			edgesToDelete.add(edgeIt.next());
		for (GeometricalQuadEdge<Integer, Integer, Boolean, String> edgeToDelete : edgesToDelete)
			if (fusionFaces)
			{
				removeEdgeWithFaceFusion(edgeToDelete);
			} else
			{
				lightRemoveEdge(edgeToDelete);
			}
		if (removePoint)
			removePoint(pointId);
	}

	public synchronized void removeEdgeWithFaceFusion(PointType orig, PointType dest) {
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointEdge(orig, dest);
		removeEdgeWithFaceFusion(edge);
	}

	public synchronized void removeEdgeWithFaceFusion(Integer origId, Integer destId) {
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointEdge(origId, destId);
		removeEdgeWithFaceFusion(edge);
	}

	/**
	 * Plain disconnect(true) only for an edge that is connected, not a wire and not at the border;
	 * every other edge goes through lightRemoveEdge, which also removes its adjacent faces.
	 */
	public synchronized void removeEdgeWithFaceFusion(GeometricalQuadEdge<Integer, Integer, Boolean, String> edge) {
		if (edge != null)
			if (!edge.isDisconnected() && !edge.isWire() && !edge.isAtBorder())
				edge.disconnect(true);
			else
				lightRemoveEdge(edge);
	}

	public synchronized void removeEdge(PointType orig, PointType dest) {
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointEdge(orig, dest);
		removeEdge(edge);
	}

	public synchronized void removeEdge(Integer origId, Integer destId) {
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointEdge(origId, destId);
		if (edge == null)
		{
			System.err.println("Edge missing in the mesh.");
			return;
		}
		removeEdge(edge);
	}

	/**
	 * Scans every live face and walks its boundary with LNext from the primal edge under its main
	 * dual edge. When the edge or its sym lies on that boundary, every boundary edge has its left
	 * face unset, and only after the scan is the edge disconnected.
	 */
	private synchronized void removeEdge(GeometricalQuadEdge<Integer, Integer, Boolean, String> edge) {
		if (edge != null)
		{
			// faceId is advanced by the for header, so it stays aligned with the index of faceIt.
			int faceId = 0;
			for (Iterator<Boolean> faceIt = faces.iterator(); faceIt.hasNext(); faceId++)
				if (faceIt.next())
				{
					boolean toDelete = false;
					GeometricalQuadEdge<Integer, Integer, String, Boolean> faceEdge = getFaceMainEdge(faceId);
					GeometricalQuadEdge<Integer, Integer, Boolean, String> pointEdge = faceEdge != null ? faceEdge.getRot() : null;
					if (pointEdge != null)
					{
						GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String> edgeIt = new GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String>(pointEdge, pointEdge, QuadEdgeIterator.Operation.LNext);
						while ((!toDelete) && (edgeIt.hasNext()))
						{
							GeometricalQuadEdge<Integer, Integer, Boolean, String> candEdge = edgeIt.next();
							if ((candEdge == edge) || (candEdge.getSym() == edge))
								toDelete = true;
						}
						if (toDelete)
						{
							edgeIt = new GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String>(pointEdge, pointEdge, QuadEdgeIterator.Operation.LNext);
							while (edgeIt.hasNext())
							{
								GeometricalQuadEdge<Integer, Integer, Boolean, String> edgeToUnset = edgeIt.next();
								edgeToUnset.unsetLeft();
							}
						}
					}
				}
			edge.disconnect(true);
		}
	}

	/**
	 * Edges with a null end are skipped; otherwise the faces on both sides are removed before the
	 * edge is disconnected.
	 */
	public synchronized void lightRemoveEdge(GeometricalQuadEdge<Integer, Integer, Boolean, String> edge) {
		if (edge == null)
			return;
		Integer origId = edge.getOrigin();
		Integer destId = edge.getDestination();
		if ((origId == null) || (destId == null))
			return;

		if (edge.isLeftSet())
			removeFace(edge.getLeft());
		if (edge.isRightSet())
			removeFace(edge.getRight());

		edge.disconnect(true);
	}

	public synchronized Integer addFace(List<PointType> points, boolean addPoints) {
		// With addPoints false the points are looked up among the existing ones.
		if (points.size() < 2)
			return null;
		List<Integer> pointIds = new ArrayList<>();
		for (PointType pt : points)
			pointIds.add(addPoints ? addPoint(pt) : getPointId(pt));
		return addFace(pointIds);
	}

	/**
	 * Rejects a loop that names any id twice; for [4, 7, 4] it reports "Point 2 is duplicated" and
	 * returns null.
	 */
	public synchronized Integer addFace(List<Integer> pointIds) {
		Set<Integer> elems = new HashSet<>();
		int pos = 0;
		for (Integer pointId : pointIds)
		{
			if (!elems.add(pointId))
			{
				System.err.println("Point " + pos + " is duplicated");
				return null;
			}
			pos++;
		}
		return addFaceWithExistingPointList(pointIds);
	}

	/**
	 * Every id must lie inside the list and not be on the free heap. Each existing edge of the
	 * closed loop, the closing edge from last to first included, must have no left face.
	 */
	public synchronized Integer addFaceWithExistingPointList(List<Integer> pointIds) {
		if (pointIds.size() < 2)
			return null;
		int pos = 0;
		for (Integer pointId : pointIds)
		{
			if ((pointId == null) || (pointId < 0) || (points.size() <= pointId) || (freePointIds.contains(pointId)))
			{
				System.err.println("Point " + pos + " is missing in the mesh");
				return null;
			}
			pos++;
		}

		// pos1 numbers the edges for messages: for [a, b, c] the edges are reported as [0 1], [1
		// 2], and the closing c to a as [2 3].
		ListIterator<Integer> it = pointIds.listIterator();
		int pos1 = 1;
		Integer prevId = it.next();
		while (it.hasNext())
		{
			Integer currId = it.next();
			GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointEdge(prevId, currId);
			if ((edge != null) && (edge.isLeftSet()))
			{
				System.err.println("Edge [" + (pos1 - 1) + " " + pos1 + "] has a left face.");
				return null;
			}
			prevId = currId;
			pos1++;
		}
		Integer currId = pointIds.get(0);
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointEdge(prevId, currId);
		if ((edge != null) && (edge.isLeftSet()))
		{
			System.err.println("Edge [" + (pos1 - 1) + " " + pos1 + "] has a left face.");
			return null;
		}
		return addFaceWithSecurePointList(pointIds);
	}

	public synchronized Integer addFaceWithSecurePointList(List<Integer> pointIds) {
		return addFaceWithSecurePointList(pointIds, true);
	}

	/**
	 * Collects one edge per side of the closed loop, creating the missing ones. With checkEdges
	 * false a missing edge is not created and null is stored in its place.
	 */
	public synchronized Integer addFaceWithSecurePointList(List<Integer> pointIds, boolean checkEdges) {
		LinkedList<GeometricalQuadEdge<Integer, Integer, Boolean, String>> faceEdgeList = new LinkedList<>();
		ListIterator<Integer> it = pointIds.listIterator();
		Integer prevId = it.next();

		while (it.hasNext())
		{
			Integer currId = it.next();
			GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointEdge(prevId, currId);
			if ((edge == null) && (checkEdges))
			{
				GeometricalQuadEdge<Integer, Integer, Boolean, String> entry = addPointEdge(prevId, currId);
				if (entry == null)
					return null;
				faceEdgeList.add(entry);
			} else
			{
				faceEdgeList.add(edge);
			}
			prevId = currId;
		}
		Integer currId = pointIds.get(0);
		GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = getPointEdge(prevId, currId);
		if ((edge == null) && (checkEdges))
		{
			GeometricalQuadEdge<Integer, Integer, Boolean, String> entry = addPointEdge(prevId, currId);
			if (entry == null)
				return null;
			faceEdgeList.add(entry);
		} else
		{
			faceEdgeList.add(edge);
		}

		// Starts with the closing edge so that each edge is paired with the sym of its
		// predecessor. For [a, b, c] the first step reorders ab against sym(ca), which also starts
		// at a, so both arguments always share an origin.
		GeometricalQuadEdge<Integer, Integer, Boolean, String> e0 = faceEdgeList.getLast();
		GeometricalQuadEdge<Integer, Integer, Boolean, String> e1;
		for (GeometricalQuadEdge<Integer, Integer, Boolean, String> eIt : faceEdgeList)
		{
			e1 = e0.getSym();
			e0 = eIt;
			e0.ReorderONextRingBeforeAddFace(e1);
		}

		GeometricalQuadEdge<Integer, Integer, Boolean, String> entry = faceEdgeList.getFirst();
		if (entry == null)
		{
			System.err.println("null entry adding face");
			return null;
		}
		return addFace(entry);
	}

	/**
	 * Takes the smallest freed face id or appends a new slot, in the same way as
	 * getNextAvailableFaceId.
	 */
	private synchronized Integer addFace(GeometricalQuadEdge<Integer, Integer, Boolean, String> entry) {
		Integer newFaceId;
		if (!freeFaceIds.isEmpty())
		{
			newFaceId = freeFaceIds.remove();
			faces.set(newFaceId, true);
		} else
		{
			newFaceId = faces.size();
			faces.add(true);
		}
		LinkedList<GeometricalQuadEdge<Integer, Integer, String, Boolean>> faceRing = new LinkedList<>();
		// Registered before setLeft so that the face listener finds the list to add dual edges to.
		facesEdges.put(newFaceId, faceRing);

		// Walks the loop by LNext from the entry edge and stamps the new id as left face on each
		// edge.
		GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String> edgeIt = new GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String>(entry, entry, QuadEdgeIterator.Operation.LNext);
		while (edgeIt.hasNext())
		{
			GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = edgeIt.next();
			edge.setLeft(newFaceId);
		}
		return newFaceId;
	}

	/**
	 * Invalid ids print to standard output and change nothing. A face with no dual edge left is
	 * freed here directly; otherwise the face's ring edges have their left face unset.
	 */
	public synchronized void removeFace(Integer faceId) {
		if (faceId == null)
			return;
		if ((faceId < 0) || (faceId >= faces.size()) || (!faces.get(faceId).booleanValue()))
		{
			System.out.println("No such face in this mesh");
			return;
		}
		GeometricalQuadEdge<Integer, Integer, String, Boolean> faceEdge = getFaceMainEdge(faceId);
		if (faceEdge == null)
		{
			facesEdges.remove(faceId);
			faces.set(faceId, false);
			freeFaceIds.add(faceId);
			return;
		}
		GeometricalQuadEdgeIterator<Integer, Integer, String, Boolean> faceIt = new GeometricalQuadEdgeIterator<Integer, Integer, String, Boolean>(faceEdge, faceEdge, QuadEdgeIterator.Operation.ONext);
		while (faceIt.hasNext())
		{
			GeometricalQuadEdge<Integer, Integer, Boolean, String> ringEdge = faceIt.next().getRot();
			ringEdge.unsetLeft();
		}
	}

	public int getNumPoints() {
		// Freed ids still occupy slots, so the count subtracts them; for example, 5 slots with 2
		// freed give 3.
		return points.size() - freePointIds.size();
	}

	public int getNumFaces() {
		return faces.size() - freeFaceIds.size();
	}

	public int getNumEdges() {
		// Each edge stands in pointsEdges as two primal halves, one under each of its points.
		return pointsEdges.values().stream().mapToInt(List::size).sum() / 2;
	}

	public int getNumFacesForPoint(PointType point) {
		Integer pointId = getPointId(point);
		return getNumFacesForPoint(pointId);
	}

	/**
	 * Returns whatever order the main edge reports, or 0 when the point is isolated or unknown.
	 */
	private int getNumFacesForPoint(Integer pointId) {
		GeometricalQuadEdge<Integer, Integer, Boolean, String> pointEdge = getPointMainEdge(pointId);
		if (pointEdge == null)
			return 0;
		return pointEdge.getOrder();
	}

	public int getNumPointsForFace(Integer faceId) {
		GeometricalQuadEdge<Integer, Integer, String, Boolean> faceEdge = getFaceMainEdge(faceId);
		if (faceEdge == null)
			return 0;
		return faceEdge.getOrder();
	}

	/**
	 * Rebuilds both output lists with freed points dropped and ids renumbered densely. For stored
	 * slots [A, null, C], pointList becomes [A, C] and pointIndexes [0, null, 1], so a face
	 * through ids 0 and 2 is written as [0, 1].
	 */
	public synchronized void getOptimizedData(List<PointType> pointList, List<List<Integer>> facesList) {
		pointList.clear();
		facesList.clear();
		List<Integer> pointIndexes = new ArrayList<>(points.size());
		int idx = 0;
		for (int i = 0; i < points.size(); i++)
		{
			PointType pt = points.get(i);
			if (pt != null)
			{
				pointList.add(pt);
				pointIndexes.add(idx++);
			} else
			{
				pointIndexes.add(null);
			}
		}

		for (int i = 0; i < faces.size(); i++)
			if (faces.get(i))
			{
				Integer faceId = i;
				List<Integer> facePoints = new ArrayList<>();
				GeometricalQuadEdge<Integer, Integer, String, Boolean> faceEdge = getFaceMainEdge(faceId);
				GeometricalQuadEdgeIterator<Integer, Integer, String, Boolean> faceEdgeIt = new GeometricalQuadEdgeIterator<Integer, Integer, String, Boolean>(faceEdge, faceEdge, QuadEdgeIterator.Operation.ONext);
				while (faceEdgeIt.hasNext())
				{
					GeometricalQuadEdge<Integer, Integer, String, Boolean> edge = faceEdgeIt.next();
					// The primal edge under each dual edge starts at a boundary point, so its
					// origin gives the face's next point.
					facePoints.add(pointIndexes.get(edge.getRot().getOrigin()));
				}

				facesList.add(facePoints);
			}
	}

	@Override
	public String toString() {
		String res = "";
		res = res + "Points:";
		for (int i = 0; i < points.size(); i++)
		{
			PointType pt = points.get(i);
			if (pt != null)
				res = res + " " + i + "(" + pt + ")";
		}
		res = res + ", Faces:";
		for (int i = 0; i < faces.size(); i++)
			if (faces.get(i))
			{
				res = res + " " + i + "(";
				List<GeometricalQuadEdge<Integer, Integer, String, Boolean>> fEdge = facesEdges.get(i);
				GeometricalQuadEdge<Integer, Integer, Boolean, String> edge = fEdge.size() > 0 ? fEdge.get(0).getRot() : null;
				GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String> it = new GeometricalQuadEdgeIterator<Integer, Integer, Boolean, String>(edge, edge, QuadEdgeIterator.Operation.LNext);
				while (it.hasNext())
				{
					GeometricalQuadEdge<Integer, Integer, Boolean, String> e = it.next();
					res = res + " " + e;
				}
				res = res + ")";
			}
		return res;
	}
}
