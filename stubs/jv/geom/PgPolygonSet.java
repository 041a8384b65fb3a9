/* Stand-in for the host geometry library: polygons given by index lists into shared vertices. */
package jv.geom;

public class PgPolygonSet extends PgPointSet {
	public PgPolygonSet(int dim) {
		m_dim = dim;
		m_type = 32;
	}
	/** A polygon is closed when its index list ends where it starts. */
	public boolean isClosed(int i) {
		int[] p = getPolygon(i).m_data;
		return p.length > 1 && p[0] == p[p.length - 1];
	}
}
