/*
 * Stand-in for the host geometry library: base of all geometries. It holds the data that a
 * PgJvxSrc carries, so that every geometry class can pass it on with setJvx and getJvx.
 */
package jv.project;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import jv.geom.PgVectorField;
import jv.object.PsObject;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public class PgGeometry extends PsObject implements PgGeometryIf {
	protected int m_type;
	protected int m_dim = 3;
	protected boolean m_bSharing;
	protected PdVector[] m_vertex;
	protected Color[] m_vertexColor;
	protected PdVector[] m_vertexNormal;
	protected PdVector[] m_vertexTexture;
	protected PiVector[] m_element;
	protected PiVector[] m_neighbour;
	protected Color[] m_elementColor;
	protected Color[] m_elementBackColor;
	protected PdVector[] m_elementNormal;
	protected PdVector[][] m_elementTexture;
	protected PiVector[] m_polygon;
	protected ArrayList<PgVectorField> m_vectorField = new ArrayList<>();
	/** Bit flags per vertex and per element. */
	protected int[] m_vertexTag = new int[0];
	protected int[] m_elementTag = new int[0];

	public int getType() {
		return m_type;
	}
	public void setType(int type) {
		m_type = type;
	}
	public int getDimOfVertices() {
		return m_dim;
	}
	public void setDimOfVertices(int dim) {
		m_dim = dim;
	}
	/** While on, setJvx, getJvx and copy share arrays instead of copying them. */
	public void setEnabledInstanceSharing(boolean flag) {
		m_bSharing = flag;
	}

	// ---- vertices
	public int getNumVertices() {
		return m_vertex == null ? 0 : m_vertex.length;
	}
	/** Resizes the vertices and their attributes; new vertices are zero. */
	public void setNumVertices(int n) {
		int old = getNumVertices();
		m_vertex = Arrays.copyOf(m_vertex == null ? new PdVector[0] : m_vertex, n);
		for (int i = old; i < n; i++)
			m_vertex[i] = new PdVector(m_dim);
		if (m_vertexColor != null)
			m_vertexColor = Arrays.copyOf(m_vertexColor, n);
		if (m_vertexNormal != null)
			m_vertexNormal = Arrays.copyOf(m_vertexNormal, n);
		if (m_vertexTexture != null)
			m_vertexTexture = Arrays.copyOf(m_vertexTexture, n);
	}
	public PdVector[] getVertices() {
		return m_vertex;
	}
	public void setVertices(PdVector[] vertices) {
		m_vertex = vertices;
	}
	public PdVector getVertex(int i) {
		return m_vertex[i];
	}
	/** Stores a copy of the vector as vertex i. */
	public void setVertex(int i, PdVector v) {
		m_vertex[i] = PdVector.copyNew(v);
	}
	public Color[] getVertexColors() {
		return m_vertexColor;
	}
	public void setVertexColors(Color[] colors) {
		m_vertexColor = colors;
	}
	public boolean hasVertexColors() {
		return m_vertexColor != null;
	}
	public void setVertexColor(int i, Color c) {
		if (m_vertexColor == null)
			m_vertexColor = new Color[getNumVertices()];
		m_vertexColor[i] = c;
	}
	public PdVector[] getVertexNormals() {
		return m_vertexNormal;
	}
	public void setVertexNormals(PdVector[] normals) {
		m_vertexNormal = normals;
	}
	public PdVector getVertexNormal(int i) {
		return m_vertexNormal[i];
	}
	public PdVector[] getVertexTextures() {
		return m_vertexTexture;
	}
	public void setVertexTextures(PdVector[] textures) {
		m_vertexTexture = textures;
	}
	public boolean hasVertexTextures() {
		return m_vertexTexture != null;
	}
	public void setVertexTexture(int i, PdVector t) {
		if (m_vertexTexture == null)
			m_vertexTexture = new PdVector[getNumVertices()];
		m_vertexTexture[i] = PdVector.copyNew(t);
	}
	public void setTagVertex(int i, int tag) {
		if (m_vertexTag.length < getNumVertices())
			m_vertexTag = Arrays.copyOf(m_vertexTag, getNumVertices());
		m_vertexTag[i] |= 1 << tag;
	}
	public void clearTagVertex(int i, int tag) {
		if (i < m_vertexTag.length)
			m_vertexTag[i] &= ~(1 << tag);
	}
	public boolean hasTagVertex(int i, int tag) {
		return i < m_vertexTag.length && (m_vertexTag[i] & 1 << tag) != 0;
	}

	// ---- elements
	public int getNumElements() {
		return m_element == null ? 0 : m_element.length;
	}
	/**
	 * Resizes the elements, their neighbours and attributes; new elements are empty,
	 * with a neighbour vector of three -1 entries (no neighbour yet).
	 */
	public void setNumElements(int n) {
		m_element = Arrays.copyOf(m_element == null ? new PiVector[0] : m_element, n);
		int old = m_neighbour == null ? 0 : m_neighbour.length;
		m_neighbour = Arrays.copyOf(m_neighbour == null ? new PiVector[0] : m_neighbour, n);
		for (int i = old; i < n; i++) {
			m_neighbour[i] = new PiVector(3);
			m_neighbour[i].setConstant(-1);
		}
		m_elementTag = Arrays.copyOf(m_elementTag, n);
		if (m_elementColor != null)
			m_elementColor = Arrays.copyOf(m_elementColor, n);
		if (m_elementBackColor != null)
			m_elementBackColor = Arrays.copyOf(m_elementBackColor, n);
		if (m_elementNormal != null)
			m_elementNormal = Arrays.copyOf(m_elementNormal, n);
		if (m_elementTexture != null)
			m_elementTexture = Arrays.copyOf(m_elementTexture, n);
	}
	public PiVector[] getElements() {
		return m_element;
	}
	public void setElements(PiVector[] elements) {
		m_element = elements;
		m_elementTag = Arrays.copyOf(m_elementTag, getNumElements());
	}
	public PiVector getElement(int i) {
		return m_element[i];
	}
	/** Installs v as element i; the tags of element i start clear. */
	public void setElement(int i, PiVector v) {
		m_element[i] = v;
		if (i < m_elementTag.length)
			m_elementTag[i] = 0;
	}
	/** Total number of vertex indices of all elements. */
	public int getNumElementIndices() {
		int n = 0;
		for (int i = 0; i < getNumElements(); i++)
			n += m_element[i].getSize();
		return n;
	}
	public PiVector[] getNeighbours() {
		return m_neighbour;
	}
	public void setNeighbours(PiVector[] neighbours) {
		m_neighbour = neighbours;
	}
	public PiVector getNeighbour(int i) {
		return m_neighbour[i];
	}
	public void setNeighbour(int i, PiVector v) {
		m_neighbour[i] = v;
	}
	public Color[] getElementColors() {
		return m_elementColor;
	}
	public void setElementColors(Color[] colors) {
		m_elementColor = colors;
	}
	public boolean hasElementColors() {
		return m_elementColor != null;
	}
	public void setElementColor(int i, Color c) {
		if (m_elementColor == null)
			m_elementColor = new Color[getNumElements()];
		m_elementColor[i] = c;
	}
	public Color[] getElementBackColors() {
		return m_elementBackColor;
	}
	public void setElementBackColors(Color[] colors) {
		m_elementBackColor = colors;
	}
	public boolean hasElementBackColors() {
		return m_elementBackColor != null;
	}
	public void setElementBackColor(int i, Color c) {
		if (m_elementBackColor == null)
			m_elementBackColor = new Color[getNumElements()];
		m_elementBackColor[i] = c;
	}
	public PdVector[] getElementNormals() {
		return m_elementNormal;
	}
	public void setElementNormals(PdVector[] normals) {
		m_elementNormal = normals;
	}
	public PdVector getElementNormal(int i) {
		return m_elementNormal[i];
	}
	/** One texture coordinate per element corner. */
	public PdVector[][] getElementTextures() {
		return m_elementTexture;
	}
	public void setElementTextures(PdVector[][] textures) {
		m_elementTexture = textures;
	}
	public boolean hasElementTextures() {
		return m_elementTexture != null;
	}
	public PdVector[] getElementTexture(int i) {
		return m_elementTexture[i];
	}
	public void setTagElement(int i, int tag) {
		m_elementTag[i] |= 1 << tag;
	}
	public boolean hasTagElement(int i, int tag) {
		return (m_elementTag[i] & 1 << tag) != 0;
	}

	// ---- polygons
	public int getNumPolygons() {
		return m_polygon == null ? 0 : m_polygon.length;
	}
	public PiVector getPolygon(int i) {
		return m_polygon[i];
	}
	public void setPolygons(PiVector[] polygons) {
		m_polygon = polygons;
	}

	// ---- vector fields
	public int getNumVectorFields() {
		return m_vectorField.size();
	}
	public PgVectorField getVectorField(int i) {
		return m_vectorField.get(i);
	}
	public void addVectorField(PgVectorField field) {
		m_vectorField.add(field);
	}

	// ---- transfer
	/** Takes everything that a PgJvxSrc holds from src; shared or copied as set by sharing. */
	public void setJvx(PgJvxSrc src) {
		copyJvx(src, m_bSharing);
	}
	/** Everything that a PgJvxSrc holds, shared or copied as set by sharing. */
	public PgJvxSrc getJvx() {
		PgJvxSrc jvx = new PgJvxSrc();
		jvx.copyJvx(this, m_bSharing);
		return jvx;
	}
	protected void copyJvx(PgGeometry src, boolean share) {
		setName(src.getName());
		m_type = src.m_type;
		m_dim = src.m_dim;
		m_vertex = copy(src.m_vertex, share);
		m_vertexColor = share || src.m_vertexColor == null ? src.m_vertexColor : src.m_vertexColor.clone();
		m_vertexNormal = copy(src.m_vertexNormal, share);
		m_vertexTexture = copy(src.m_vertexTexture, share);
		m_element = share ? src.m_element : PiVector.copyNew(src.m_element, src.getNumElements());
		m_neighbour = share || src.m_neighbour == null ? src.m_neighbour : PiVector.copyNew(src.m_neighbour, src.m_neighbour.length);
		m_elementTag = new int[getNumElements()];
		m_elementColor = share || src.m_elementColor == null ? src.m_elementColor : src.m_elementColor.clone();
		m_elementBackColor = share || src.m_elementBackColor == null ? src.m_elementBackColor : src.m_elementBackColor.clone();
		m_elementNormal = copy(src.m_elementNormal, share);
		m_elementTexture = src.m_elementTexture;
		if (!share && m_elementTexture != null) {
			m_elementTexture = new PdVector[m_elementTexture.length][];
			for (int i = 0; i < m_elementTexture.length; i++)
				m_elementTexture[i] = copy(src.m_elementTexture[i], false);
		}
		m_polygon = share || src.m_polygon == null ? src.m_polygon : PiVector.copyNew(src.m_polygon, src.m_polygon.length);
		m_vectorField = new ArrayList<>();
		for (PgVectorField field : src.m_vectorField)
			m_vectorField.add(share ? field : new PgVectorField(field));
	}
	private static PdVector[] copy(PdVector[] arr, boolean share) {
		return share || arr == null ? arr : PdVector.copyNew(arr, arr.length);
	}
}
