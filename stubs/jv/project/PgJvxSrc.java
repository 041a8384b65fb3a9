/* Stand-in for the host geometry library: the transfer form of a geometry. */
package jv.project;

import java.awt.Color;

import jv.vecmath.PiVector;

public class PgJvxSrc extends PgGeometry {
	/** Copies all data of src, shared or copied as set by sharing. */
	public void copy(PgJvxSrc src) {
		copyJvx(src, m_bSharing);
	}
	/**
	 * Quadrilateral elements on a grid of uSize x vSize vertices, vertex (i, j) at index
	 * i*vSize+j; a closed direction also joins its last row to the first.
	 */
	public void makeQuadrConn(int uSize, int vSize, boolean closedU, boolean closedV) {
		int nu = closedU ? uSize : uSize - 1;
		int nv = closedV ? vSize : vSize - 1;
		PiVector[] el = new PiVector[nu * nv];
		for (int i = 0; i < nu; i++)
			for (int j = 0; j < nv; j++) {
				int i1 = (i + 1) % uSize, j1 = (j + 1) % vSize;
				el[i * nv + j] = new PiVector(new int[] {i * vSize + j, i1 * vSize + j, i1 * vSize + j1, i * vSize + j1});
			}
		setElements(el);
	}
	public boolean isVectorElementBased(int i) {
		return getVectorField(i).getBasedOn() == 1;
	}
	public void setVectorElementBased(int i, boolean flag) {
		getVectorField(i).m_basedOn = flag ? 1 : 0;
	}
	public void setVectorFieldName(int i, String name) {
		getVectorField(i).setName(name);
	}
	public void showVectorField(int i, boolean flag) {
		getVectorField(i).m_bVisible = flag;
	}
	public void showVectorFieldMaterials(int i, boolean flag) {
		getVectorField(i).m_bShowIndividualMaterial = flag;
	}
	public void showVectorArrows(int i, boolean flag) {
		getVectorField(i).m_bShowArrows = flag;
	}
	public void showVectorColors(int i, boolean flag) {
		getVectorField(i).m_bShowColors = flag;
	}
	public void setGlobalVectorColor(int i, Color color) {
		getVectorField(i).m_globalColor = color;
	}
	public void setGlobalVectorLength(int i, double length) {
		getVectorField(i).m_globalLength = length;
	}
	public void setGlobalVectorSize(int i, double size) {
		getVectorField(i).m_globalSize = size;
	}
	public void setVectorColors(int i, Color[] colors) {
		getVectorField(i).m_vectorColor = colors;
	}
	/** Display settings belong to the host's viewer, which this stand-in does not have. */
	public void showVertices(boolean flag) {
	}
	public void showElements(boolean flag) {
	}
	public void showPolygons(boolean flag) {
	}
	public void setGlobalVertexSize(double size) {
	}
}
