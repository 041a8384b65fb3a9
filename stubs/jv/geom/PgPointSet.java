/* Stand-in for the host geometry library: a set of vertices; PgGeometry holds the data. */
package jv.geom;

import jv.project.PgGeometry;

public class PgPointSet extends PgGeometry {
}
