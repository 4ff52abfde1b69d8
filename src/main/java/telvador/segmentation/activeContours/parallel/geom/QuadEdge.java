/*
 * Holds one directed edge of a quad-edge structure as two links: next, the following edge around
 * the same origin, and rot, the edge turned a quarter turn. Every other navigation, such as sym,
 * invRot, lnext or oprev, is derived by chaining getRot and getONext. Each of these derived
 * accessors returns null as soon as a link in its chain is missing. splice rewires origin rings,
 * and dispose clears both links.
 */
package telvador.segmentation.activeContours.parallel.geom;

public class QuadEdge {
	/**
	 * Starting as its own onext makes a new edge isolated, a ring of one.
	 */
	protected QuadEdge next = this;

	protected QuadEdge rot = null;

	protected boolean visited = false;

	public QuadEdgeIterator getIterator(QuadEdgeIterator.Operation op) {
		return new QuadEdgeIterator(this, this, op);
	}

	public synchronized void setONext(QuadEdge e) {
		next = e;
	}

	public synchronized void setRot(QuadEdge e) {
		rot = e;
	}

	public synchronized void setVisited(boolean v) {
		visited = v;
	}

	public boolean isVisited() {
		return this.visited;
	}

	public QuadEdge getONext() {
		return next;
	}

	public QuadEdge getRot() {
		return rot;
	}

	/**
	 * Swaps the onext links of this edge and b, and those of the matching dual edges alpha and
	 * beta. Two separate rings become one, and two edges of the same ring split it in two, so
	 * splicing the same pair twice undoes itself. Every edge involved must have rot set, since
	 * nothing here checks for null.
	 */
	public synchronized void splice(QuadEdge b) {
		QuadEdge aNext = getONext();
		QuadEdge bNext = b.getONext();
		QuadEdge alpha = aNext.getRot();
		QuadEdge beta = bNext.getRot();
		QuadEdge alphaNext = alpha.getONext();
		QuadEdge betaNext = beta.getONext();
		setONext(bNext);
		b.setONext(aNext);
		alpha.setONext(betaNext);
		beta.setONext(alphaNext);
	}

	public QuadEdge getSym() {
		// Two quarter turns give the reverse edge; with no rot this returns null.
		return rot != null ? rot.rot : rot;
	}

	/**
	 * @return returns null if rotation shortcuts are not accessible.
	 */
	public QuadEdge getLNext() {

		QuadEdge invRotEdge = getInvRot();
		if (invRotEdge == null)
			return null;

		QuadEdge afterInv = invRotEdge.getONext();
		if (afterInv == null)
			return null;

		return afterInv.getRot();
	}

	public QuadEdge getRNext() {
		QuadEdge rotEdge = this.getRot();
		if (rotEdge == null)
			return null;

		QuadEdge afterRot = rotEdge.getONext();
		if (afterRot == null)
			return null;

		return afterRot.getInvRot();
	}

	public QuadEdge getDNext() {
		QuadEdge symEdge = this.getSym();
		if (symEdge == null)
			return null;

		QuadEdge afterSym = symEdge.getONext();
		if (afterSym == null)
			return null;

		return afterSym.getSym();
	}

	public QuadEdge getOPrev() {
		QuadEdge rotEdge = getRot();
		if (rotEdge == null)
			return null;

		QuadEdge afterRot = rotEdge.getONext();
		if (afterRot == null)
			return null;

		return afterRot.getRot();
	}

	public QuadEdge getLPrev() {
		QuadEdge onextEdge = this.getONext();
		if (onextEdge == null)
			return null;

		return onextEdge.getSym();
	}

	public QuadEdge getRPrev() {
		QuadEdge symEdge = this.getSym();
		if (symEdge == null)
			return null;

		return symEdge.getONext();
	}

	public QuadEdge getDPrev() {
		QuadEdge invRotEdge = this.getInvRot();
		if (invRotEdge == null)
			return null;

		QuadEdge afterInv = invRotEdge.getONext();
		if (afterInv == null)
			return null;

		return afterInv.getInvRot();
	}

	/**
	 * Three quarter turns, the same as one turn backwards.
	 */
	public QuadEdge getInvRot() {
		QuadEdge rotEdge = this.getRot();
		if (rotEdge == null)
			return null;

		QuadEdge rotOfRot = rotEdge.getRot();
		if (rotOfRot == null)
			return null;

		return rotOfRot.getRot();
	}

	public QuadEdge getInvONext() {
		return getOPrev();
	}

	public QuadEdge getInvLNext() {
		return getLPrev();
	}

	public QuadEdge getInvRNext() {
		return getRPrev();
	}

	public QuadEdge getInvDNext() {
		return getDPrev();
	}

	/**
	 * @return true if this edge is its own onext or has no rotated edge.
	 */
	public boolean isHalfEdge() {
		return next == this || rot == null;
	}

	public boolean isIsolated() {
		return this == getONext();
	}

	public boolean isEdgeInONextRing(QuadEdge testEdge) {
		QuadEdgeIterator it = new QuadEdgeIterator(this, this, QuadEdgeIterator.Operation.ONext);
		while (it.hasNext()) {
			QuadEdge quadEdge = it.next();
			if (quadEdge == null)
				return false;

			if (quadEdge == testEdge)
				return true;
		}
		return false;
	}

	/**
	 * Follows lnext size times and checks that it lands back on this edge, for example size 3 for
	 * a triangular face. A size of 0 is always true.
	 */
	public boolean isLEdgeGivenSizeCyclic(int size) {
		QuadEdge iterated = this;
		for (int i = 0; i < size; i++) {
			iterated = iterated.getLNext();
			if (iterated == null)
				return false;
		}

		return this == iterated;
	}

	/**
	 * Counts the edges in the onext ring, for example 3 for three edges around one origin. It
	 * reports 0 rather than 1 for an isolated edge and stops counting at a null link.
	 */
	public int getOrder() {
		if (!isIsolated()) {
			int order = 1;
			for (QuadEdge it = getONext(); it != null && it != this; it = it.getONext())
				++order;
			return order;
		}
		return 0;
	}

	public synchronized void dispose() {
		next = null;
		rot = null;
	}
}
