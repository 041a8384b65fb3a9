package dev.compress;

/**
 * One instance of a vertex on an advancing front of PuJvzEncoder and PuJvzDecoder. A front is a
 * closed loop of instances linked by m_next and m_previous. A vertex that stands on the fronts
 * more than once has a ring of instances linked by m_split.
 */
public final class PuFrontVertex {

	/** Index of the vertex. */
	protected int m_index;
	/** Next and previous instance on the front loop, null once removed. */
	protected PuFrontVertex m_next;
	protected PuFrontVertex m_previous;
	/** Next instance of the same vertex, null while the vertex has one instance. */
	protected PuFrontVertex m_split;
	/**
	 * A boundary instance keeps its processed angle as key even when its vertex is split.
	 */
	protected boolean m_bIsBoundary;
	/** Edges at the vertex not yet on a front. */
	protected int m_freeEdges;
	/** Element that holds the front edge from this instance to its next. */
	protected int m_incidentFaceIndex;
	/** Index of this instance in the priority queue. */
	protected int m_queueIndex;
	/** Angle of the elements processed at the vertex, in degrees. */
	protected int m_angle;
	/** Angle between the front neighbours of a split instance, in degrees. */
	protected int m_frontAngle;
	/** Context angle, set by computeKey. */
	protected int m_key;

	public PuFrontVertex(int index) {
		m_index = index;
	}

	public void setAngle(int angle) {
		m_angle = angle;
	}

	/**
	 * Takes the processed angle as key. An instance of a split vertex takes the angle that is
	 * closed at it: 360 less the angle between its front neighbours.
	 */
	public void computeKey() {
		// Example: a split inner instance whose front neighbours span 100 degrees gets key 260.
		// Unsplit and boundary instances use m_angle.
		m_key = (m_split != null && !m_bIsBoundary) ? 360 - m_frontAngle : m_angle;
	}

	/** Queue priority: the largest key comes first. */
	public int getAngle() {
		// Negated so that a queue taking the smallest value first yields the largest key: key 300
		// gives -300 and comes before key 120, which gives -120.
		return -m_key;
	}

	/** Makes v the next instance of this one. */
	public void setLinked(PuFrontVertex v) {
		m_next = v;
		v.m_previous = this;
	}

	/** Inserts a new instance of vertex index between this and its next and returns it. */
	public PuFrontVertex insertNewVertex(int index) {
		PuFrontVertex v = new PuFrontVertex(index);
		// v must be linked to the old next before setLinked(v) overwrites m_next.
		v.setLinked(m_next);
		setLinked(v);
		return v;
	}

	/**
	 * Inserts a new instance of the vertex of t between this and its next, with the free edges of
	 * t, and adds it to the ring of t. The new instance and t then exchange their next instances:
	 * the new one goes on where t went, and t goes on to the old next of this. So a loop that
	 * holds t divides in two, and loops that do not join into one.
	 */
	public PuFrontVertex insertSplitVertex(PuFrontVertex t) {
		PuFrontVertex s = insertNewVertex(t.m_index);
		s.m_freeEdges = t.m_freeEdges;
		// s enters the ring right after t. If t was alone, the ring becomes t and s pointing at
		// each other.
		s.m_split = (t.m_split == null) ? t : t.m_split;
		t.m_split = s;
		// The old next of s is saved here, since s.setLinked overwrites it.
		PuFrontVertex sNext = s.m_next;
		s.setLinked(t.m_next);
		t.setLinked(sNext);
		return s;
	}

	/** Reverses the loop that holds s. */
	public void flipFront(PuFrontVertex s) {
		PuFrontVertex v = s;
		do {
			PuFrontVertex next = v.m_next;
			// Swaps the two links. The walk then goes on along the old next.
			v.m_next = v.m_previous;
			v.m_previous = next;
			v = next;
		} while (v != s);
	}

	/** Takes this instance out of its loop; its neighbours become linked. */
	public void removeFromFront() {
		// Precondition: this instance is on a loop, so m_previous is not null.
		m_previous.setLinked(m_next);
		m_next = null;
		m_previous = null;
	}

	/** Takes this instance out of the ring of its vertex. */
	public void removeFromFrontLinks() {
		if (m_split == null)
			return;
		PuFrontVertex v = m_split;
		// Walks the ring to the instance that points at this one.
		while (v.m_split != this)
			v = v.m_split;
		// If only two instances were in the ring, the one left gets null, since its vertex now has
		// a single instance.
		v.m_split = (m_split == v) ? null : m_split;
		m_split = null;
	}

	/** Unlinks every instance of the loop of this one. */
	public void deleteList() {
		PuFrontVertex v = this;
		// Each m_next is cleared before moving on, so on a closed loop the walk stops when it
		// comes back to this instance.
		while (v != null) {
			PuFrontVertex next = v.m_next;
			v.m_next = null;
			v.m_previous = null;
			v = next;
		}
	}
}
