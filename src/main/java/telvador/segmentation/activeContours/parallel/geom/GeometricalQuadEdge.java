package telvador.segmentation.activeContours.parallel.geom;

import telvador.segmentation.activeContours.parallel.geom.listener.DataChangeListener;
import telvador.segmentation.activeContours.parallel.geom.listener.OriginChangeListener;

import java.util.LinkedList;
import java.util.Objects;

/**
 * Quad edge carrying identifiers and data for its primal and dual objects.
 *
 * @param <P> primal object type.
 * @param <D> dual object type.
 * @param <PData> attached data to <P> primal object.
 * @param <DData> attached data to <D> dual object.
 */
public class GeometricalQuadEdge<P, D, PData, DData> extends QuadEdge {

	/**
	 * The origin ID is stored on every quarter edge. Destination, left and right are read and
	 * written through the origin of sym, invRot and rot.
	 */
	protected P originID = null;
	protected PData data = null;
	protected boolean dataSet = false;
	protected LinkedList<OriginChangeListener<P, D, PData, DData>> oListeners = new LinkedList<>();
	protected LinkedList<DataChangeListener<P, D, PData, DData>> dListeners = new LinkedList<>();

	@Override
	public GeometricalQuadEdgeIterator<P, D, PData, DData> getIterator(QuadEdgeIterator.Operation op) {
		return new GeometricalQuadEdgeIterator<P, D, PData, DData>(this, this, op);
	}

	public synchronized void addOriginChangeListener(OriginChangeListener<P, D, PData, DData> listener) {
		// New listeners are notified before older ones because each is added at the front.
		this.oListeners.addFirst(listener);
	}

	public synchronized void removeOriginChangeListener(OriginChangeListener<P, D, PData, DData> listener) {
		this.oListeners.remove(listener);
	}

	public synchronized void addDataChangeListener(DataChangeListener<P, D, PData, DData> listener) {
		this.dListeners.addFirst(listener);
	}

	public synchronized void removeDataChangeListener(DataChangeListener<P, D, PData, DData> listener) {
		this.dListeners.remove(listener);
	}

	/**
	 * Listeners are notified on every call, even when the new value equals the old one.
	 */
	public synchronized void setOriginID(P v) {
		P oldValue = originID;
		originID = v;
		if (!oListeners.isEmpty()) {
			for (OriginChangeListener<P, D, PData, DData> listener : oListeners)
				listener.onChange(this, oldValue, v);
		}
	}

	public synchronized void setDestinationID(P v) {
		this.getSym().setOriginID(v);
	}

	public synchronized void setRight(D v) {
		// The right face is the origin of rot; the left face is the origin of invRot.
		this.getRot().setOriginID(v);
	}

	public synchronized void setLeft(D v) {
		this.getInvRot().setOriginID(v);
	}

	/**
	 * Useful for edges of a face. Starting at this edge, assigns the given face
	 * as left face of each edge in the lnext ring until the starting edge is
	 * reached again.
	 * 
	 * @param face
	 *            Face to be set as left face of each edge.
	 * @param edgeLimit
	 *            Maximum number of edges to be iterated over the lnext ring.
	 * @return false if the ring was not completely visited within the limit.
	 */
	public synchronized boolean setLNextRingWithSameLeftFace(D face, int edgeLimit) {
		GeometricalQuadEdgeIterator<P, D, PData, DData> it = new GeometricalQuadEdgeIterator<P, D, PData, DData>(this,
				this, QuadEdgeIterator.Operation.LNext);
		int leftEdges = edgeLimit;
		// An edgeLimit of 0 means no limit. Otherwise at most edgeLimit edges are assigned; for
		// example, with a limit of 3 on a 4-edge ring it returns false.
		while (it.hasNext() && (edgeLimit == 0 || (leftEdges--) > 0)) {
			GeometricalQuadEdge<P, D, PData, DData> edge = it.next();
			edge.setLeft(face);
		}
		if (it.hasNext())
			return false;
		return true;
	}

	public synchronized void unsetOrigin() {
		setOriginID(null);
	}

	public synchronized void unsetDestination() {
		this.getSym().unsetOrigin();
	}

	public synchronized void unsetRight() {
		getRot().unsetOrigin();
	}

	public synchronized void unsetLeft() {
		getInvRot().unsetOrigin();
	}

	public P getOrigin() {
		// A null origin means that it is unset.
		return originID;
	}

	public P getDestination() {
		return this.getSym().getOrigin();
	}

	public D getRight() {
		return this.getRot().getOrigin();
	}

	public D getLeft() {
		return getInvRot().getOrigin();
	}

	public boolean isOriginSet() {
		return originID != null;
	}

	public boolean isDestinationSet() {
		// The null checks let the edge be queried before its rot links are built.
		GeometricalQuadEdge<P, D, PData, DData> sym = this.getSym();
		if (sym == null)
			return false;
		return sym.isOriginSet();
	}

	public boolean isRightSet() {
		GeometricalQuadEdge<D, P, DData, PData> rotEdge = this.getRot();
		if (rotEdge == null)
			return false;
		return rotEdge.isOriginSet();
	}

	public boolean isLeftSet() {
		GeometricalQuadEdge<D, P, DData, PData> invRotEdge = this.getInvRot();
		if (invRotEdge == null)
			return false;
		return invRotEdge.isOriginSet();
	}

	/**
	 * This method should be called only when initializing this edge by
	 * retrieving the pointer to the attached data. The pointer is not
	 * necessarily unique.
	 * 
	 * @param data
	 *            data to be attached.
	 */
	public synchronized void setPrimalData(PData data) {
		PData oldValue = this.data;
		this.data = data;
		// The flag is set even when the data is null, so isPrimalDataSet stays true until
		// unsetPrimalData is called.
		setPrimalData();
		if (!dListeners.isEmpty()) {
			for (DataChangeListener<P, D, PData, DData> listener : dListeners)
				listener.onChange(this, oldValue, data);
		}
	}

	public synchronized void setPrimalData() {
		dataSet = true;
	}

	public synchronized void setDualData(DData data) {
		// Dual data is stored as the primal data of the rot edge.
		this.getRot().setPrimalData(data);
	}

	public synchronized void unsetPrimalData() {
		PData oldValue = this.data;
		this.data = null;
		dataSet = false;
		if (!dListeners.isEmpty()) {
			for (DataChangeListener<P, D, PData, DData> listener : dListeners)
				listener.onChange(this, oldValue, null);
		}
	}

	public synchronized void unsetDualData() {
		this.getRot().unsetPrimalData();
	}

	public PData getPrimalData() {
		return data;
	}

	public DData getDualData() {
		return this.getRot().getPrimalData();
	}

	public boolean isPrimalDataSet() {
		return dataSet;
	}

	public boolean isDualDataSet() {
		return this.getRot().isPrimalDataSet();
	}

	public boolean isWire() {
		return (!isLeftSet() && !isRightSet());
	}

	public boolean isAtBorder() {
		// Exactly one of the two faces is set, which is an exclusive or.
		return (isLeftSet() && !isRightSet()) || (!isLeftSet() && isRightSet());
	}

	public boolean isInternal() {
		return (isLeftSet() && isRightSet());
	}

	public boolean isOriginInternal() {
		GeometricalQuadEdgeIterator<P, D, PData, DData> it = new GeometricalQuadEdgeIterator<P, D, PData, DData>(this,
				this, QuadEdgeIterator.Operation.ONext);
		while (it.hasNext()) {
			GeometricalQuadEdge<P, D, PData, DData> edge = it.next();
			if (!edge.isInternal())
				return false;
		}
		return true;
	}

	/**
	 * Returns if the lnext ring is sharing the same face for the given maxSize
	 * of been returned.
	 * 
	 * @param maxSize
	 *            Maximum number of edges the LNext ring is expected to have.
	 * @return true if the LNext ring is closed via lnext given the maxSize and
	 *         all are containing information of the same face.
	 */
	public boolean isLNextSharingSameFace(int maxSize) {
		GeometricalQuadEdgeIterator<P, D, PData, DData> it = new GeometricalQuadEdgeIterator<P, D, PData, DData>(this,
				this, QuadEdgeIterator.Operation.LNext);
		int edgesVisited = 0;
		// A maxSize of 0 means no limit. The post-increment lets exactly maxSize edges be checked
		// before stopping.
		while (it.hasNext() && (maxSize == 0 || edgesVisited++ < maxSize)) {
			GeometricalQuadEdge<P, D, PData, DData> edge = it.next();

			if (edge == null)
				return false;

			// Every edge is compared with this edge's left face. Both unset passes; one set and the
			// other unset fails.
			boolean faceAreNotSet = !isLeftSet() && !edge.isLeftSet();
			boolean faceAreTheSame = Objects.equals(getLeft(), edge.getLeft());
			boolean faceAreSet = isLeftSet() && edge.isLeftSet();
			if (!faceAreNotSet)
				if (!faceAreSet || !faceAreTheSame) {
					return false;
				}
		}
		// Edges still remain after maxSize, so the ring is longer than expected.
		if (it.hasNext())
			return false;
		return true;
	}

	/**
	 * Returns if the lnext ring is encompassing a triangle containing the same
	 * face on left.
	 * 
	 * @return true if all edges in the lnext ring are pointing to the same
	 *         left.
	 */
	public boolean isLNextOfTriangle() {
		// A ring with fewer than three edges also passes, because the loop only caps the count.
		return isLNextSharingSameFace(3);
	}

	public boolean isInONextRing(GeometricalQuadEdge<P, D, PData, DData> e) {
		GeometricalQuadEdgeIterator<P, D, PData, DData> it = new GeometricalQuadEdgeIterator<P, D, PData, DData>(this,
				this, QuadEdgeIterator.Operation.ONext);
		while (it.hasNext()) {
			GeometricalQuadEdge<P, D, PData, DData> edge = it.next();
			if (edge == null)
				return false;
			if (e == edge)
				return true;
		}
		return false;
	}

	public boolean isInLNextRing(GeometricalQuadEdge<P, D, PData, DData> e) {
		GeometricalQuadEdgeIterator<P, D, PData, DData> it = new GeometricalQuadEdgeIterator<P, D, PData, DData>(this,
				this, QuadEdgeIterator.Operation.LNext);
		while (it.hasNext()) {
			GeometricalQuadEdge<P, D, PData, DData> edge = it.next();
			if (edge == null)
				return false;
			if (e == edge)
				return true;
		}
		return false;
	}

	/**
	 * Finds the next border edge in the ONext (origin "oNext()") ring of e with
	 * an unset left (origin of the invRot()) face.
	 * 
	 * 
	 * @param e
	 * @return null in case fan of edges is internal, otherwise the closest edge
	 *         to e with an unset left.
	 */
	public GeometricalQuadEdge<P, D, PData, DData> getNextBorderEdgeWithUnsetLeft(
			GeometricalQuadEdge<P, D, PData, DData> e) {

		// The internal check is run on this edge's fan, while the search runs from e.
		if (this.isOriginInternal())
			return null;

		// A null hint falls back to this edge.
		e = e == null ? this : e;

		if (e.isIsolated())
			return e;

		GeometricalQuadEdgeIterator<P, D, PData, DData> it = new GeometricalQuadEdgeIterator<P, D, PData, DData>(e, e,
				QuadEdgeIterator.Operation.ONext);

		while (it.hasNext()) {
			GeometricalQuadEdge<P, D, PData, DData> edge = it.next();

			if (!edge.isLeftSet())
				return edge;
		}

		return null;
	}

	/**
	 * isol is spliced with the edge found in the ONEXT ring which has an unset
	 * left face.
	 * 
	 * @param isol
	 *            Edge or chain of edges to get plugged into the fan of this.
	 * @param hint
	 *            Edge to start the search from. If null, the search starts at
	 *            this edge.
	 * @return true if insertion was a success, otherwise false.
	 */
	public synchronized boolean insertAfterNextBorderEdgeWithUnsetLeft(GeometricalQuadEdge<P, D, PData, DData> isol,
			GeometricalQuadEdge<P, D, PData, DData> hint) {

		// Splicing an edge with itself would change the ring, so it returns early.
		if (this == isol)
			return true;

		// Same origin for both (this edge and a single edge isol)
		if ((!isOriginSet() && !isol.isOriginSet())
				|| (isOriginSet() && isol.isOriginSet() && originID.equals(isol.originID))) {

			GeometricalQuadEdge<P, D, PData, DData> edgeAfter = this.getNextBorderEdgeWithUnsetLeft(hint);
			if (edgeAfter == null) {
				System.err.println("This point is yet surrounded by faces.");
				return false;
			}
			// Splicing isol after edgeAfter places it in the gap that has no left face.
			edgeAfter.splice(isol);

		} else {
			System.err.println("Isolated Origin() differs from this Origin.");
			return false;
		}
		return true;
	}

	public synchronized boolean ReorderONextRingBeforeAddFace(GeometricalQuadEdge<P, D, PData, DData> second) {
		GeometricalQuadEdge<P, D, PData, DData> first = this;
		if (!Objects.equals(first.getOrigin(), second.getOrigin())) {
			System.err.println("Edges not adjacent at same point!");
			return false;
		}

		// second already follows first, so nothing is changed.
		if (first.getONext() == second) {
			return true;
		}

		if (first.isLeftSet()) {
			System.err.println("First should NOT have a left face.");
			return false;
		}

		if (second.isInternal())
			return false;

		GeometricalQuadEdge<P, D, PData, DData> bsplice;

		if (second.isLeftSet()) {
			bsplice = second.getNextBorderEdgeWithUnsetLeft(null);
			// Splicing with oPrev detaches second's fan segment from its current ring before it is
			// reattached after first.
			second.getOPrev().splice(bsplice);
		} else {
			bsplice = second;
			second.getOPrev().splice(bsplice);

		}
		first.splice(bsplice);

		return true;
	}

	public boolean isOriginDisconnected() {
		return this.isIsolated();
	}

	public boolean isDestinationDisconnected() {
		return this.getSym().isOriginDisconnected();
	}

	public boolean isDisconnected() {
		return isOriginDisconnected() && isDestinationDisconnected();
	}

	/**
	 * @param disposePrimalDataAndDualEdgeData
	 *            true if Primal Data and Dual Edge Information (data
	 *            associated to faces and nodes) should be disposed or not.
	 *            True: Data is disposed in all edges pointed by this edge and
	 *            dispose() method is called. False: Data is preserved.
	 */
	public synchronized void disconnect(boolean disposePrimalDataAndDualEdgeData) {

		if (this.isAtBorder()) {
			// The walk goes around the one existing face, using sym when that face is on the
			// right, and clears it from the whole ring.
			GeometricalQuadEdge<P, D, PData, DData> e = this.isRightSet() ? this.getSym() : this;
			GeometricalQuadEdgeIterator<P, D, PData, DData> it = new GeometricalQuadEdgeIterator<P, D, PData, DData>(e,
					e, QuadEdgeIterator.Operation.LNext);

			while (it.hasNext()) {
				GeometricalQuadEdge<P, D, PData, DData> edge = it.next();
				edge.unsetLeft();
			}
		} else if (this.isInternal()) {
			// On an internal edge the right face is copied to the left ring, so the merged face
			// keeps the right face's ID.
			D face = this.getRight();

			GeometricalQuadEdgeIterator<P, D, PData, DData> it = new GeometricalQuadEdgeIterator<P, D, PData, DData>(
					this, this, QuadEdgeIterator.Operation.LNext);

			while (it.hasNext()) {
				GeometricalQuadEdge<P, D, PData, DData> edge = it.next();
				edge.setLeft(face);
			}
		}

		// Both neighbours are read before any splice, because splicing changes the onext links.
		GeometricalQuadEdge<P, D, PData, DData> e0 = getOPrev();
		GeometricalQuadEdge<P, D, PData, DData> e1 = getLNext();

		if (!isOriginDisconnected())
			e0.splice(this);
		if (!isDestinationDisconnected())
			e1.splice(this.getSym());

		unsetOrigin();
		unsetDestination();
		unsetLeft();
		unsetRight();

		if (disposePrimalDataAndDualEdgeData) {
			// Data is unset before dispose, so listeners still receive the change events before
			// they are cleared.
			unsetPrimalData();
			unsetDualData();
			getSym().unsetPrimalData();
			getSym().unsetDualData();

			GeometricalQuadEdge<P, D, PData, DData> qe1 = this;
			GeometricalQuadEdge<P, D, PData, DData> qe2 = qe1.getSym();
			GeometricalQuadEdge<D, P, DData, PData> qe3 = qe1.getRot();
			GeometricalQuadEdge<D, P, DData, PData> qe4 = qe1.getInvRot();

			qe1.dispose();
			qe2.dispose();
			qe3.dispose();
			qe4.dispose();
		}

	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getONext() {
		// The casts assume every ring contains only GeometricalQuadEdge instances.
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getONext();
	}

	@Override
	public GeometricalQuadEdge<D, P, DData, PData> getRot() {
		return (GeometricalQuadEdge<D, P, DData, PData>) super.getRot();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getSym() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getSym();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getLNext() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getLNext();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getRNext() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getRNext();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getDNext() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getDNext();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getOPrev() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getOPrev();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getLPrev() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getLPrev();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getRPrev() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getRPrev();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getDPrev() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getDPrev();
	}

	@Override
	public GeometricalQuadEdge<D, P, DData, PData> getInvRot() {
		return (GeometricalQuadEdge<D, P, DData, PData>) super.getInvRot();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getInvONext() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getInvONext();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getInvLNext() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getInvLNext();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getInvRNext() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getInvRNext();
	}

	@Override
	public GeometricalQuadEdge<P, D, PData, DData> getInvDNext() {
		return (GeometricalQuadEdge<P, D, PData, DData>) super.getInvDNext();
	}

	/**
	 * Disposes the data attached to this edge, and also removes all listeners.
	 */
	@Override
	public synchronized void dispose() {
		// This clears next and rot, so navigation from this edge returns null or throws
		// afterwards.
		super.dispose();
		this.dListeners.clear();
		this.oListeners.clear();
		this.data = null;
		this.dataSet = false;
		this.originID = null;
	}

	@Override
	public String toString() {
		return "GQEdge Orig:" + getOrigin() + ", Dest:" + getDestination();
	}
}
