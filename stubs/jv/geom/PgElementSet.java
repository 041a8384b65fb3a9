/* Stand-in for the host geometry library: a surface of polygonal elements. */
package jv.geom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public class PgElementSet extends PgPointSet {
	public PgElementSet() {
		m_type = 33;
	}

	/**
	 * Builds the neighbours: entry j of element e is the element across the edge from corner j+1
	 * to corner j+2, -1 on the boundary. An edge of more than two elements joins the first two.
	 */
	public void makeNeighbour() {
		int n = getNumElements();
		PiVector[] neighbour = new PiVector[n];
		HashMap<Long, int[]> open = new HashMap<>();
		for (int e = 0; e < n; e++) {
			PiVector el = getElement(e);
			int size = el.getSize();
			neighbour[e] = new PiVector(size);
			neighbour[e].setConstant(-1);
			for (int j = 0; j < size; j++) {
				int a = el.m_data[(j + 1) % size], b = el.m_data[(j + 2) % size];
				long key = (long) Math.min(a, b) << 32 | Math.max(a, b);
				int[] other = open.remove(key);
				if (other == null) {
					open.put(key, new int[] {e, j});
				} else if (other[0] >= 0) {
					neighbour[e].m_data[j] = other[0];
					neighbour[other[0]].m_data[other[1]] = e;
					open.put(key, new int[] {-1, -1});
				}
			}
		}
		setNeighbours(neighbour);
	}

	/** Per vertex, the number of distinct vertices joined to it by an element edge. */
	public static PiVector getVertexValence(PgElementSet set) {
		int numVertices = set.getNumVertices();
		ArrayList<TreeSet<Integer>> link = new ArrayList<>();
		for (int v = 0; v < numVertices; v++)
			link.add(new TreeSet<>());
		for (int e = 0; e < set.getNumElements(); e++) {
			int[] el = set.getElement(e).m_data;
			for (int i = 0; i < el.length; i++) {
				link.get(el[i]).add(el[(i + 1) % el.length]);
				link.get(el[i]).add(el[(i + el.length - 1) % el.length]);
			}
		}
		PiVector valence = new PiVector(numVertices);
		for (int v = 0; v < numVertices; v++)
			valence.m_data[v] = link.get(v).size();
		return valence;
	}

	/**
	 * In the neighbour across entry j of element e, the local index of the entry for the same
	 * edge; -1 without a neighbour.
	 */
	public int getOppVertexLocInd(int e, int j) {
		int[] el = getElement(e).m_data;
		int nb = getNeighbour(e).m_data[j];
		if (nb < 0)
			return -1;
		int a = el[(j + 1) % el.length], b = el[(j + 2) % el.length];
		int[] other = getElement(nb).m_data;
		int m = other.length;
		for (int k = 0; k < m; k++) {
			int c = other[(k + 1) % m], d = other[(k + 2) % m];
			if (c == a && d == b || c == b && d == a)
				return k;
		}
		return -1;
	}

	/** Drops the elements tagged 2 and renumbers the neighbour entries; dropped ones become -1. */
	public void removeMarkedElements() {
		int n = getNumElements();
		int[] newIndex = new int[n];
		int count = 0;
		for (int e = 0; e < n; e++)
			newIndex[e] = hasTagElement(e, 2) ? -1 : count++;
		PiVector[] element = new PiVector[count];
		PiVector[] neighbour = new PiVector[count];
		int[] tag = new int[count];
		for (int e = 0; e < n; e++) {
			if (newIndex[e] < 0)
				continue;
			element[newIndex[e]] = getElement(e);
			neighbour[newIndex[e]] = getNeighbour(e);
			tag[newIndex[e]] = m_elementTag[e];
			for (int j = 0; getNeighbour(e) != null && j < getNeighbour(e).getSize(); j++) {
				int nb = getNeighbour(e).m_data[j];
				getNeighbour(e).m_data[j] = nb < 0 ? -1 : newIndex[nb];
			}
		}
		setNumElements(count);
		m_element = element;
		m_neighbour = neighbour;
		m_elementTag = tag;
	}

	/** Elements carry their own sizes here, so there is nothing to adjust. */
	public void assureDimOfElements() {
	}

	/** Unit normal of each element from the cross products of its corners; zero unless 3D. */
	public void makeElementNormals() {
		int n = getNumElements();
		m_elementNormal = new PdVector[n];
		for (int e = 0; e < n; e++) {
			m_elementNormal[e] = new PdVector(m_dim);
			if (m_dim != 3)
				continue;
			int[] el = getElement(e).m_data;
			PdVector cross = new PdVector(3);
			for (int i = 0; i < el.length; i++) {
				cross.cross(getVertex(el[i]), getVertex(el[(i + 1) % el.length]));
				m_elementNormal[e].add(cross);
			}
			m_elementNormal[e].normalize();
		}
	}

	/** Unit normal of each vertex: the normalized sum of the normals of its elements, made anew. */
	public void makeVertexNormals() {
		makeElementNormals();
		m_vertexNormal = new PdVector[getNumVertices()];
		for (int v = 0; v < m_vertexNormal.length; v++)
			m_vertexNormal[v] = new PdVector(m_dim);
		for (int e = 0; e < getNumElements(); e++)
			for (int v : getElement(e).m_data)
				m_vertexNormal[v].add(m_elementNormal[e]);
		for (PdVector normal : m_vertexNormal)
			normal.normalize();
	}
}
