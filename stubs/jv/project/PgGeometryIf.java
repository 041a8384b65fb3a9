/* Stand-in for the host geometry library: the interface of all geometries. */
package jv.project;

public interface PgGeometryIf {
}
