/* Stand-in for the host geometry library: one polygon through its vertices in order. */
package jv.geom;

public class PgPolygon extends PgPointSet {
	public PgPolygon(int dim) {
		m_dim = dim;
		m_type = 31;
	}
	/** Closing a polygon only changes how the host's viewer draws it, which this stand-in lacks. */
	public void setClosed(boolean flag) {
	}
}
