package dev.loader;

import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;

/**
 * Turns element sets into U3D models of PgU3dSrc.
 */
public final class PgU3dLoader {

	/**
	 * Adds the element set as a model named after its index. Planar vertices get z = 0, and an
	 * element with more than three corners becomes a fan of triangles in its corner order.
	 */
	public static void addElementSet(PgU3dSrc u3d, PgJvxSrc geom, int index) {
		int numVertices = geom.getNumVertices();
		float[] position = new float[3 * numVertices];
		for (int i = 0; i < numVertices; i++) {
			PdVector v = geom.getVertex(i);
			// Coordinates past the third are dropped. Missing ones stay 0 from the new array.
			for (int k = 0; k < Math.min(3, v.getSize()); k++)
				position[3 * i + k] = (float) v.m_data[k];
		}
		int numTriangles = 0;
		for (int e = 0; e < geom.getNumElements(); e++)
			numTriangles += geom.getElement(e).getSize() - 2;
		int[] face = new int[3 * numTriangles];
		int f = 0;
		for (int e = 0; e < geom.getNumElements(); e++) {
			int[] el = geom.getElement(e).m_data;
			for (int k = 1; k < el.length - 1; k++) {
				// Fan from the first corner: pentagon {a, b, c, d, e} gives abc, acd, ade.
				face[f++] = el[0];
				face[f++] = el[k];
				face[f++] = el[k + 1];
			}
		}
		u3d.addModel("ElementSet" + index, position, face);
	}
}
