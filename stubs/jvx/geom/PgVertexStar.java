/* Stand-in for the host geometry library: the elements around one vertex of an element set. */
package jvx.geom;

import java.util.ArrayList;

import jv.geom.PgElementSet;
import jv.vecmath.PiVector;

public class PgVertexStar {
	private final ArrayList<Integer> m_elements = new ArrayList<>();
	private final ArrayList<Integer> m_link = new ArrayList<>();

	/**
	 * Collects the elements around vertex v, walking across its edges from element e both ways
	 * until a boundary, and the vertices joined to v by those edges in the same order. The walk
	 * needs the neighbours; they are built when the set has none.
	 */
	public void makeVertexStar(PgElementSet set, int v, int e) {
		if (set.getNeighbours() == null)
			set.makeNeighbour();
		m_elements.clear();
		m_link.clear();
		int[] el = set.getElement(e).m_data;
		int p = set.getElement(e).getIndexOf(v);
		m_elements.add(e);
		m_link.add(el[(p + 1) % el.length]);
		m_link.add(el[(p + el.length - 1) % el.length]);
		if (walk(set, v, e, m_link.get(1), false))
			m_link.remove(m_link.size() - 1);
		else
			walk(set, v, e, m_link.get(0), true);
	}

	/**
	 * Crosses the edge (v, w) of element e and goes on around v. Returns true when the walk comes
	 * back to the first element; the link then ends with its first vertex once more.
	 */
	private boolean walk(PgElementSet set, int v, int e, int w, boolean atFront) {
		int first = e;
		while (true) {
			int[] el = set.getElement(e).m_data;
			int n = el.length, pv = set.getElement(e).getIndexOf(v), pw = set.getElement(e).getIndexOf(w);
			int start = pw == (pv + 1) % n ? pv : pw;
			e = set.getNeighbour(e).m_data[(start + n - 1) % n];
			if (e < 0)
				return false;
			if (e == first)
				return true;
			if (m_elements.contains(e))
				return false;
			el = set.getElement(e).m_data;
			n = el.length;
			pv = set.getElement(e).getIndexOf(v);
			w = el[(pv + 1) % n] == w ? el[(pv + n - 1) % n] : el[(pv + 1) % n];
			m_elements.add(atFront ? 0 : m_elements.size(), e);
			m_link.add(atFront ? 0 : m_link.size(), w);
		}
	}

	/** Number of elements around the vertex. */
	public int getSize() {
		return m_elements.size();
	}
	/** Vertices joined to the center by an edge, in the order of the elements. */
	public PiVector getLink() {
		return new PiVector(m_link.stream().mapToInt(Integer::intValue).toArray());
	}
}
