/* Stand-in for the host geometry library: one vector per vertex or per element of a geometry. */
package jv.geom;

import java.awt.Color;

import jv.object.PsObject;
import jv.vecmath.PdVector;

public class PgVectorField extends PsObject {
	/** 1 for element based, 0 for vertex based. */
	public int m_basedOn;
	public PdVector[] m_vector;
	public boolean m_bVisible = true;
	public boolean m_bShowIndividualMaterial;
	public boolean m_bShowArrows;
	public boolean m_bShowColors;
	public Color m_globalColor = Color.black;
	public double m_globalLength = 1.;
	public double m_globalSize = 1.;
	public Color[] m_vectorColor;

	public PgVectorField() {
	}
	/** A copy of field, its vectors included. */
	public PgVectorField(PgVectorField field) {
		setName(field.getName());
		m_basedOn = field.m_basedOn;
		m_vector = PdVector.copyNew(field.m_vector, field.m_vector == null ? 0 : field.m_vector.length);
		m_bVisible = field.m_bVisible;
		m_bShowIndividualMaterial = field.m_bShowIndividualMaterial;
		m_bShowArrows = field.m_bShowArrows;
		m_bShowColors = field.m_bShowColors;
		m_globalColor = field.m_globalColor;
		m_globalLength = field.m_globalLength;
		m_globalSize = field.m_globalSize;
		m_vectorColor = field.m_vectorColor == null ? null : field.m_vectorColor.clone();
	}
	public PdVector[] getVectors() {
		return m_vector;
	}
	public void setVectors(PdVector[] vectors) {
		m_vector = vectors;
	}
	public int getBasedOn() {
		return m_basedOn;
	}
	public boolean isVisible() {
		return m_bVisible;
	}
	public boolean isShowingIndividualMaterial() {
		return m_bShowIndividualMaterial;
	}
	public boolean isShowingVectorArrows() {
		return m_bShowArrows;
	}
	public boolean isShowingVectorColors() {
		return m_bShowColors;
	}
	public Color getGlobalVectorColor() {
		return m_globalColor;
	}
	public double getGlobalVectorLength() {
		return m_globalLength;
	}
	public double getGlobalVectorSize() {
		return m_globalSize;
	}
	public Color[] getVectorColors() {
		return m_vectorColor;
	}
}
