/* Stand-in for the host geometry library: one polygon through its vertices in order. */
package jv.geom;

public class PgPolygon extends PgPointSet {
	private boolean m_bClosed;

	public PgPolygon(int dim) {
		m_dim = dim;
		m_type = 31;
	}
	public void setClosed(boolean flag) {
		m_bClosed = flag;
	}
}
