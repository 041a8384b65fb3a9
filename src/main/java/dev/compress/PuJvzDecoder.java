package dev.compress;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.util.PuPriorityQueue;

/**
 * The decoder part of the single-rate connectivity compression.
 */


@SuppressWarnings("serial")
public class PuJvzDecoder extends PsObject {

	protected long m_mem = 0;

	protected static final int CLOSE_NARROW = -1;
	protected static final int CLOSE_WIDE = -2;
	protected static final int SPLIT = -3;
	protected static final int BOUNDARY = -4;
	protected static final int UNORIENTED_SPLIT = -5;

	protected static final int BND_ANGLE = 180;

	// Members.
	protected PiVector m_axisResolution;
	protected PdVector m_bndBox[];
	protected PdVector m_boxSize;           // Size of the bounding box.
	protected int m_dim = 3;
	
	protected PgElementSet m_geom;
	protected int m_numVertices;
	protected int m_maxNumVertices;         // vertices plus split vertices.
	protected int m_numElements;
	protected int m_maxNumSplits;
	protected int m_numSplits;

	protected int[][] m_vertexSymbols;
	protected int[] m_elementSymbols;
	protected int[] m_splitSymbols;
	protected int[] m_vertexData;
	protected int[] m_contextThreshold;
	protected int m_numVertexContexts;
	protected int[] m_parentVertex;
	protected PiVector[] m_discreteVertex;
	protected PuPriorityQueue m_queue;
	protected PuFrontVertex[] m_queueFront;
	protected PuFrontVertex[] m_front;
	protected int m_fdCounter;
	protected int[] m_vvCounter;
	protected int m_vdCounter;
	protected PiVector m_prediction  = new PiVector(m_dim);
	private   PiVector m_data = new PiVector(m_dim);
	protected PdVector m_position  = new PdVector(m_dim);
	protected PiVector m_vector1 = new PiVector(m_dim);
	protected PiVector m_vector2 = new PiVector(m_dim);
	private   PiVector off = new PiVector(m_dim); 
	
	private static final int m_angleFactor = 10000;
	private static final int[] m_sqrCos = {
	     9999,    9993,    9981,    9963,    9938,
	     9908,    9872,    9830,    9782,    9728,
	     9668,    9603,    9532,    9455,    9373,
	     9286,    9193,    9096,    8993,    8886,
	     8774,    8657,    8536,    8410,    8280,
	     8147,    8009,    7868,    7723,    7575,
	     7424,    7270,    7113,    6954,    6792,
	     6628,    6462,    6294,    6125,    5954,
	     5782,    5609,    5436,    5262,    5087,
	     4912,    4738,    4564,    4391,    4218,
	     4046,    3875,    3706,    3538,    3372,
	     3208,    3046,    2887,    2730,    2576,
	     2425,    2277,    2132,    1991,    1853,
	     1720,    1590,    1464,    1343,    1226,
	     1114,    1007,     904,     807,     714,
	      627,     545,     468,     397,     322,
	      272,     218,     170,     128,      92,
	       62,      37,      19,       7,       1,
			   -1
			};

/**
 * Increase the processed angle, if a vertex is deleted, or
 * an angle changes, due to the reconstruction of the position.
 *
 * @param v is the vertex for which the angle is increased.
 * @param angle is the angle in degree.
 */
protected void increaseProcessedAngle(PuFrontVertex v, int angle) {
	// The new angle is passed to every split copy of v; the m_split links form a ring back to v.
	v.setAngle(v.m_angle + angle);
	if(v.m_split != null) {
		computeSplitAngle(v);
		for(PuFrontVertex vs = v.m_split; vs != v; vs = vs.m_split)
			computeSplitAngle(vs);
	}
	v.computeKey();
}


/**
 * Fill gap and close the hole on the side of vs1 (either "wide" or "narrow").
 *
 * @param vs1 must be a boundary vertex which has a neighbouring
 * boundary vertex on one side only (vs1.m_next or vs1.m_previous).
 */
private void decCloseFocus(PuFrontVertex vs1) {
	PuFrontVertex vs2, vs3;
	vs2 = vs1.m_next;
	vs3 = vs1.m_previous;

	// The closing face uses vs1, its previous and its next vertex. A triangle adds no new vertex.
	decAddNewFace(true, false, true, vs1, true);

	// If m_front still points to vs1, it moves to vs1's split copy, which is null when there is
	// none.
	vs1.removeFromFront();
	if(m_front[vs1.m_index] == vs1) m_front[vs1.m_index] = vs1.m_split;
	vs1.removeFromFrontLinks();

	// When only vs2 and vs3 are left on the front, the hole is closed. Both leave the front, and
	// their incident faces become neighbours across the last edge.
	if(vs2.m_next == vs3) {
		if(m_front[vs3.m_index] == vs3) m_front[vs3.m_index] = vs3.m_split;
		if(m_front[vs2.m_index] == vs2) m_front[vs2.m_index] = vs2.m_split;
		vs3.m_frontAngle = vs2.m_frontAngle = 0;
		vs2.deleteList();
		setNeighbour(vs3.m_incidentFaceIndex, vs2.m_incidentFaceIndex, vs3.m_index, vs2.m_index);
	}
}


/**
 * Close the hole on the side of vs1.m_next.
 * The angle between vs1.m_next and vs1.m_previous is
 * BND_ANGLE (180).
 *
 * @param vs1 must be a boundary vertex which has a neighbouring
 * boundary vertex on the side of vs1.m_previous.
 */
private void decCloseBoundaryFocus(PuFrontVertex vs1) {
	vs1.m_previous.m_bIsBoundary = true;
	// vs1.m_next receives the boundary angle only the first time vs1 becomes a boundary vertex.
	if(!vs1.m_bIsBoundary) {
		vs1.m_bIsBoundary = true;
		increaseProcessedAngle(vs1.m_next, BND_ANGLE);
		updateKey(vs1.m_next);
	}

	if(m_front[vs1.m_index] == vs1) m_front[vs1.m_index] = vs1.m_split;
	vs1.removeFromFrontLinks();
}

/**
 * Decodes the position of a new vertex with the FreeLence predictor,
 * which uses the element el and the element incident to vs1.m_previous.
 *
 * @param el is the element at which the new face is added.
 * @param vs1 is the front vertex at which the new face is added.
 * @param vd is the index of the decoded vertex.
 */
private void decodeGeometryFreeLencePrediction(int el, PuFrontVertex vs1, int vd) {
	if(vs1 != null) m_parentVertex[vd] = vs1.m_index;

	PiVector v1 = m_geom.getElement(el);
	PiVector v2 = m_geom.getElement(vs1.m_previous.m_incidentFaceIndex);


	// Both elements are triangles here. The prediction is 2·prev + 2·next + vs1, minus the third
	// corner of el and the third corner of the previous triangle, divided by 3.
	if(v1.getSize()+v2.getSize() == 6) {

		off.blend(2,  m_discreteVertex[vs1.m_previous.m_index],
		          2,  m_discreteVertex[vs1.m_next.m_index]);
		off.add(m_discreteVertex[vs1.m_index]);

		for(int i = 0; i < 3; i++) {
			if((v1.m_data[i] != vs1.m_index && v1.m_data[i] != vs1.m_next.m_index))
				off.sub(m_discreteVertex[v1.m_data[i]]);
		}

		for(int i = 0; i < 3; i++) {
			if(v2.m_data[i] != vs1.m_index && v2.m_data[i] != vs1.m_previous.m_index)
				off.sub(m_discreteVertex[v2.m_data[i]]);
		}
		for(int i=0; i<m_dim; i++) {
			// Adds 1 and divides by 3 with integer truncation: 7 gives 2 and 8 gives 3.
			off.m_data[i] = (off.m_data[i]+1) / 3;
		}
	}
	else {
		// Otherwise the parallelogram prev + next - vs1 is used.
		off.add(m_discreteVertex[vs1.m_previous.m_index],
		        m_discreteVertex[vs1.m_next.m_index]);
		off.sub(m_discreteVertex[vs1.m_index]);
	}
	PiVector corrector = getVertexData();
	// The position is the prediction minus the decoded correction.
	m_discreteVertex[vd].sub(off, corrector);
}
	


protected void updateKey(PuFrontVertex vs1)
/**
 * The new computed angle is lesser the angle in the queue.
 * Update the key in the queue.
 */
{
	int angle = vs1.getAngle();
	// Keys are only ever lowered here; a larger angle leaves the queued key unchanged. The same
	// rule is applied to every split copy.
	if(angle < m_queue.getKey(vs1.m_queueIndex)){
			m_queue.decreaseKey(vs1.m_queueIndex, angle);
	}

	if(vs1.m_split != null)
		for(PuFrontVertex vs = vs1.m_split; vs != vs1; vs = vs.m_split) {
			angle = vs.getAngle();
			if(angle < m_queue.getKey(vs.m_queueIndex))
				m_queue.decreaseKey(vs.m_queueIndex, angle);
		}
}

/**
 * Insert a front vertex into the queue.
 *
 * @param v is the vertex, which is inserted in the priority queue, with
 * its key.
 */
protected void enqueue(PuFrontVertex v) {
	m_queue.enqueue(v.m_queueIndex, v.getAngle());
}

/**
 * This is the constructor of the decoder. Only an instance of exactly
 * this class is initialised here.
 */
public PuJvzDecoder() {
	// Subclass constructors do not run init() from here.
	if(getClass() == PuJvzDecoder.class)
		init();
}

/**
 * Decodes the geometry stored in the given code.
 *
 * @param jvxIn is the compressed geometry.
 */

public PgJvxSrc decodeGeometry(PgJvzCode jvxIn) {


	m_mem = PsDebug.getMemoryTotal();
	PsDebug.initMemory();

	PuArithmeticCoder arCoder = new PuArithmeticCoder();
	m_geom = new PgElementSet();
	m_dim = jvxIn.getDimOfVertices();

	// Link the atributes of the geometry to the jVx object.
	m_bndBox = jvxIn.getBndBox();
	m_vertexSymbols = arCoder.decodeArray(jvxIn.getVertexSymbolCode());
	m_elementSymbols  = arCoder.decode(jvxIn.getElementSymbolCode());
	m_splitSymbols = arCoder.decode(jvxIn.getSplitSymbolCode());
	m_vertexData  = arCoder.decode(jvxIn.getVertexDataCode());
	m_axisResolution = new PiVector(jvxIn.getAxisResolution());
	m_numVertexContexts   = jvxIn.getNumContexts();
	m_contextThreshold  = jvxIn.getContextThresholds();
	m_numVertices = jvxIn.getNumStoredVertices();
	m_numElements = jvxIn.getNumStoredElements();
	// Counts must fit the streams: m_dim ints per vertex and one symbol per element.
	int numVertexData = (m_vertexData == null || m_dim <= 0) ? 0 : m_vertexData.length / m_dim;
	int numElementSymbols = (m_elementSymbols == null) ? 0 : m_elementSymbols.length;
	if(m_numVertices < 0 || m_numVertices > numVertexData ||
	   m_numElements < 0 || m_numElements > numElementSymbols)
		throw new IllegalArgumentException("Inconsistent vertex or element count in compressed geometry.");
	m_geom.setEnabledInstanceSharing(true);
	m_geom.setJvx(jvxIn);
	m_geom.setEnabledInstanceSharing(false);
	m_geom.setNumVertices(m_numVertices);
	m_geom.setNumElements(m_elementSymbols.length);
	m_geom.setNumElements(m_numElements);



	// Start the core decompression.
	decode();

	// Restore the correct numbering of the vertices and elements.
	decompressAttributes(jvxIn);

	m_geom.setEnabledInstanceSharing(true);

	return m_geom.getJvx();
}

/**
 * Starts a new component with its first face and vertices,
 * whose positions are decoded without prediction.
 */
private void decInitComponent()
{
	// With no faces left nothing is queued, which ends the loop in decode().
	if(m_fdCounter >= m_numElements)
		return;

	int n = getFaceDegree();
	PiVector f = new PiVector(n);
	// decodeGeometry advances m_vdCounter, so keep the first index.
	int vd = m_vdCounter;
	int i;

	// All n positions are decoded before the ring is linked, because the angles below read the
	// neighbours' positions. The first vertex has no parent; the others take the first as parent.
	for(i = vd; i < n + vd; i++) {
		// Create a new border point.
		f.m_data[i-vd] = i;

		// Link it to the boundary
		m_front[i] =
			new PuFrontVertex(i); // construct ... Front-Vertex
		m_front[i].m_incidentFaceIndex = m_fdCounter-1;

		m_queueFront[i] = m_front[i];
		m_queueFront[i].m_queueIndex = i;

		decodeGeometry(-1, -1, i, true);
		if(i == vd)
			m_parentVertex[f.m_data[i-vd]] = -1;
		else
			m_parentVertex[f.m_data[i-vd]] = f.m_data[0];
	}
	m_geom.setElement(m_fdCounter-1, f);

	n += vd;
	for(i = vd; i < n; i++) {
		// Indices wrap within vd..n-1. Example: vd 5 with 3 vertices gives n 8, and vertex 5 links
		// to 6 and measures its angle between 7 and 6.
		m_front[i].setLinked(m_front[(i+1-vd)%(n-vd)+vd]);
		m_front[i].setAngle(
			discreteAngle(i,
			                                (int) ((i+(n-vd)-1-vd)%(n-vd)+vd),
			                                (int) ((i+1-vd)%(n-vd)+vd)));
		m_front[i].computeKey();
		enqueue(m_front[i]);
	}
}


/**
 * Decodes the position of a vertex. Inside a triangle it is predicted
 * from the element el, otherwise it is read directly.
 *
 * @param el is the element used for the prediction, negative if there is none.
 * @param vs1 is the parent vertex, -1 if there is none.
 * @param vd is the index of the decoded vertex.
 * @param a_dir is the direction of insertion.
 */
private void decodeGeometry(int el, int vs1, int vd, boolean a_dir) {
	if(vs1 != -1) m_parentVertex[vd] = vs1;
	if(el < 0) {
		m_discreteVertex[vd].copy(getVertexData());	
	}
	else {

		PiVector v = m_geom.getElement(el);
		// Only triangles are predicted; other faces read the position directly.
		if(v.getSize() == 3 && m_fdCounter > 1) {
			//predict the discrete Vector (PiVector)
			m_prediction = predictVertexPosition(v, vs1, a_dir);
			PiVector corrector = getVertexData();
			m_discreteVertex[vd].sub(m_prediction, corrector);
	
		}
		else {
			m_discreteVertex[vd].copy(getVertexData());
		}
	}
}

/**
 * Compute the split angle.
 * @param v splitFront vertex.
 */
private void computeSplitAngle(PuFrontVertex v) {
	PuFrontVertex f1 = v.m_previous;
	PuFrontVertex f2 = v.m_next;
	if(f1 == null || f2 == null || v.m_bIsBoundary) return;
	
	v.m_frontAngle = discreteAngle(v.m_index, f1.m_index, f2.m_index);
}


/**
 * Sets for vertex A (may be a boundary vertex) the
 * neigbour across the edge A->B to {B,a}; if B is also a
 * boundary vertex, the neigbour across the edge B->A is
 * set to {A,o}.
 *
 * @param facea face index of A.
 * @param faceb face index of B.
 * @param a vertex index of A.
 * @param b vertex index of B.
 */

private void setNeighbour(int facea, int faceb,int a, int b) {
	PiVector fa = m_geom.getElement(facea);
	int pa_a = fa.getIndexOf(a);
	int na = fa.getSize();

	PiVector[] nhb = m_geom.getNeighbours();
	// A missing or mis-sized neighbour vector is recreated filled with -1, discarding earlier
	// entries.
	if(nhb[facea] == null) {
		nhb[facea] = new PiVector(na);
		nhb[facea].setConstant(-1);
	}
	else if(nhb[facea].getSize() != na){
		nhb[facea].setSize(na);
		nhb[facea].setConstant(-1);
	}

	// When both sides are the same face, its neighbour vector is only initialised.
	if(facea == faceb)
		return;

	// Neighbour slot j holds the face across the edge from corner j+1 to corner j+2. Example for a
	// quad with a at corner 1: b at corner 2 gives slot 0, and b at corner 0 gives slot 3.
	if(fa.m_data[(pa_a+1)%na] == b)
		nhb[facea].setEntry((pa_a-1+na)%na, faceb);
	else
		nhb[facea].setEntry((pa_a-2+na)%na, faceb);


	PiVector fb = m_geom.getElement(faceb);
	int pb_b = fb.getIndexOf(b);
	int nb = fb.getSize();

	if(nhb[faceb] == null) {
		nhb[faceb] = new PiVector(nb);
		nhb[faceb].setConstant(-1);
	}
	else if(nhb[faceb].getSize() != nb) {
		nhb[faceb].setSize(nb);
		nhb[faceb].setConstant(-1);
	}
	if(fb.m_data[(pb_b+1)%nb] == a)
		nhb[faceb].setEntry((pb_b-1+nb)%nb, facea);
	else
		nhb[faceb].setEntry((pb_b-2+nb)%nb, facea);

}

/**
 * Processes a focus vertex, i.e., the value has to
 * be read, the corresponding faces have to be added, and the front
 * has to be updated.
 *
 * @param vs1 is the focus vertex.
 */
private void decProcessFocus(PuFrontVertex vs1)
{
	int i,vertexCode=0;
	int vvcDegree;

	// Extract the context.
	int nContextCode = context(vs1);   

	// Decode the vertex code.
	vertexCode = getVertexCode(nContextCode);
	if(vertexCode == CLOSE_NARROW) {
		// Closing the mesh.
		if(vs1.m_next.m_key > vs1.m_previous.m_key) {
			decCloseFocus(vs1.m_next);
		}
		else {
			decCloseFocus(vs1.m_previous);
		}

		// re-enqueue
		enqueue(vs1);

		return;
	}
	else if(vertexCode == CLOSE_WIDE) {
		                                 // close an area
		if(vs1.m_next.m_key > vs1.m_previous.m_key) {
			decCloseFocus(vs1.m_previous);
			}
		else {
			decCloseFocus(vs1.m_next);
		}

		// re-enqueue
		enqueue(vs1);
		return;
	}
	else if(vertexCode == SPLIT || vertexCode == UNORIENTED_SPLIT) {
		// Vertex split decoding
		vvcDegree=getVertexCode(nContextCode); // get the #faces

		// vvcDegree plain faces are added, then one split face. flipFront is applied only for
		// UNORIENTED_SPLIT. A boundary focus adds its faces at the previous vertex.
		if(vs1.m_bIsBoundary) {
			// add all except the last one
			for(i=0; i<vvcDegree; i++)
				decAddNewFace(false, false, true, vs1.m_previous, false);
			// add the last one
			decAddNewFace(false, true, (vertexCode == SPLIT), vs1.m_previous, false);
			}
		else {
			// add all except the last one
			for(i=0; i<vvcDegree; i++)
				decAddNewFace(false, false, true, vs1, false);
			// add the last one
			decAddNewFace(false, true, (vertexCode == SPLIT), vs1, false);
		}

		// re-enqueue
		enqueue(vs1);

		return;
	}
	else if(vertexCode == BOUNDARY) {
		// involved vertex is boundary vertex
		vs1.m_key += BND_ANGLE; // set the processed angle to 180
		int context = context(vs1);
		vs1.m_key -= BND_ANGLE;
		
		vvcDegree=getVertexCode(context); // The #faces.
			
		                               // other faces.
		for(i=0; i<vvcDegree; i++) {
			decAddNewFace(false, false, true, vs1, false);
		}

		vs1.m_bIsBoundary=true;
			
		enqueue(vs1);

		increaseProcessedAngle(vs1, BND_ANGLE);
		updateKey(vs1);
		increaseProcessedAngle(vs1.m_next, BND_ANGLE);
		updateKey(vs1.m_next);

		return;
	}
	
	// A plain code counts faces. A boundary focus adds vertexCode faces. An interior focus adds
	// vertexCode-1 faces plus one closing face, and a code of 0 only closes.
	if(vs1.m_bIsBoundary) {
		                                               // NULL-vertices.
		for(i=0; i<vertexCode; i++) {
			decAddNewFace(false, false, true, vs1.m_previous, false);
		}

		decCloseBoundaryFocus(vs1);

		return;
	}
	else {
		                                               // NULL-vertices.
		for(i=0; i<vertexCode-1; i++)
			decAddNewFace(false, false, true, vs1, false);
		if(vs1.m_previous.m_bIsBoundary) {
			if(vertexCode != 0) // close the face on the left side.
				decAddNewFace(false, false, true, vs1, false);
			decCloseBoundaryFocus(vs1);
			return;
		}
		else {
			if(vertexCode != 0) // open gap on right side.
				decAddNewFace(false, false, true, vs1, true);
			decCloseFocus(vs1);
		}

		// Only here is vs1 finished for good: it is not queued again and its queue slot is
		// cleared.
		m_queueFront[vs1.m_queueIndex] = null;
		return;

	}
}



/** Converts a discrete vertexPostion in PiVector formate to a PdVector.
 *  The discrete vertexPosition is relative to the size of the bounding box
 *  and the number of positon coeffizients.
 *  @param vertex the vertex to be converted.
 *  return the coverted vertex.
 *  @see PiVector
 */
protected PdVector computeVertexPosition (PiVector vertex) {


	// Example: box minimum 0, size 2, resolution 1024 and discrete value 512 give 1.0. The
	// returned m_position is overwritten by the next call.
	for (int i = 0; i < m_dim; i++)
		m_position.m_data[i] = m_bndBox[0].m_data[i]
		                                          +      ((double) vertex.m_data[i]*m_boxSize.m_data[i])/(double) m_axisResolution.m_data[i];

	return m_position;
}


/**
 * Reads the next decoded vertex data and advances the vertex counter.
 * @return **PiVector** the data of the next vertex
 */
private PiVector getVertexData() {
	// Vertex data holds m_dim ints per vertex and is consumed in order. The returned m_data buffer
	// is overwritten by the next call.
	for(int i =0; i<m_dim; i++)
		m_data.m_data[i] = m_vertexData[m_dim*m_vdCounter+i];

	m_vdCounter++;
	return m_data;
}

/**
 * gets the vertex with the n-th smallest distance to v1 in the queue, without
 * changing the queue.
 *
 * @param v1 vertex at which the distance is measured.
 *
 * @param n n-th vertex.
 *
 * @return pointer to the vertex with.
 */
private PuFrontVertex getVertexFromDistanceQueue(PuFrontVertex v1, int n) {
	int i;
	int vertexIndex=0;

	int iSize = m_queue.getHeapSize();
	int[] pHeap = m_queue.getElements();
	// Ranks every queued front vertex by squared discrete distance to v1. Extracting n+1 times
	// yields the n-th closest, counted from 0, so n = 0 may return v1 itself if it is queued. Ties
	// follow PuPriorityQueue order.
	PuPriorityQueue distanceQueue = new PuPriorityQueue(m_maxNumVertices);
	int iIndex;

	for(i=0; i<iSize; i++) {
		// get vertex position
		iIndex = m_queueFront[pHeap[i]].m_index;
		int sqrDist = m_discreteVertex[iIndex].sqrDist(m_discreteVertex[v1.m_index]);

		distanceQueue.enqueue(pHeap[i], sqrDist);
	}
	    
	for(i=0; i<=n; i++)
		vertexIndex = distanceQueue.extractMin();
	
	return m_queueFront[vertexIndex];
}

/**
 * This is the single rate connectivity decoder. It decompresses
 * the connectivity using the front propagation scheme.
 */
private void decode() {
	initDecompression();

	// Decode component (and initialize the queue and the front).
	decInitComponent();

	// When the queue empties, decInitComponent starts the next component.
	while(m_queue.getHeapSize() != 0) {
		// Still unprocessed vertices.
		while(m_queue.getHeapSize() != 0){
			PuFrontVertex vs1 = m_queueFront[m_queue.extractMin()];
			// is the component closed?
			if(vs1.m_next == null) {
				vs1.removeFromFrontLinks();
				m_queueFront[vs1.m_queueIndex] = null;
				continue;
			}

			// Process the focus vertex.
			decProcessFocus(vs1);

		}

		//Init the rest of the connected components.
		decInitComponent();

	}

	// Decode the positions of the remaining vertices.
	while(m_vdCounter < m_numVertices){
		// Vertices in no face still have stored positions, which are read without prediction.
		decodeGeometry(-1, -1, m_vdCounter, true);
	}
	
	// Tag 1 marks unoriented faces, tag 2 faces already joined.
	for(int el=0; el<m_geom.getNumElements(); el++) { 
 		// Follows neighbour slot 0 through faces tagged 1 and joins the last of them with the
 		// first neighbour not tagged 1.
 		while(m_geom.hasTagElement(el, 1) && !m_geom.hasTagElement(el, 2)) {
 			int e1 = el;
 			int e2 = m_geom.getNeighbour(e1).m_data[0];
 			while(m_geom.hasTagElement(e2, 1)) {
 				e1=e2;
 				e2 =  m_geom.getNeighbour(e1).m_data[0];
 			}
 			joinFace(e1, 0);
 		}
	}
	m_geom.removeMarkedElements();
	// Fix the new elements.
	m_geom.assureDimOfElements();

}

private int[] decMakeElementParentVector() {
  PiVector p = new PiVector();
  int[] parentElement = new int[m_numElements];

  parentElement[0] = -1; // NULL
  for(int i=1; i<m_numElements; i++) {
    p.setSize(m_geom.getNeighbour(i).getSize());
    p.copy(m_geom.getNeighbour(i));
    // Boundary entries become Integer.MAX_VALUE so they never win the minimum. Example: neighbours
    // {-1, 7, 3} give parent 3 for element 5 but -1 for element 2.
    p.changeValue(-1, Integer.MAX_VALUE);
    parentElement[i] = p.min();
    if(parentElement[i] > i)
      parentElement[i] = -1;
      }

  return parentElement;
}


/**
 * Computes the discrete angle in the vertex v1.
 *
 * @param v1 is the vertex at which the angle is computed.
 * @param v2 is the first neighbour vertex.
 * @param v3 is the second neighbour vertex.
 * @return Returns the angle in degrees.
 */

protected int discreteAngle(int v1, int v2, int v3) {
	m_vector1.sub(m_discreteVertex[v2], m_discreteVertex[v1]);
	m_vector2.sub(m_discreteVertex[v3], m_discreteVertex[v1]);

	// Halving each edge vector until no component exceeds 1024 keeps dot*dot*m_angleFactor within
	// a long: in 3D |dot| stays below 2^22. The direction is kept up to truncation, and a vector
	// with a component above 1024 never halves to zero.
	while(m_vector1.maxAbs() > 1024) {
		for(int i=0; i<m_dim; i++)
			m_vector1.m_data[i] /= 2;
	}
	
	while(m_vector2.maxAbs() > 1024) {
		for(int i=0; i<m_dim; i++)
			m_vector2.m_data[i] /= 2;
	}

	
	long dot = PiVector.dot(m_vector1, m_vector2);
 
	if (dot == 0)
	{
		return 90;
	}

	// Square of the cosine, scaled by m_angleFactor.
	long dotSq =  dot * dot;
	// cosSq is dot² scaled by m_angleFactor over the product of the squared lengths, so it lies in
	// 0..10000. A zero-length vector never reaches this line, because its dot product is 0 and the
	// method has already returned.
	int cosSq = (int) (dotSq*m_angleFactor/((long)m_vector1.sqrLength()*((long)m_vector2.sqrLength())));
	// { dot| = cosAngle * |vector1|*|vector2| } ^2
	
		
	// try to find cosAngle using Binary search.
	int pow = 64; // largest power of two not above 90
	int angleIndex = 0;
	// Binary search over the non-increasing table. angleIndex ends as the number of leading
	// entries not below cosSq, so a larger cosine gives a smaller angle. The bound 90 and the
	// final -1 entry keep the result at most 90.
	while(pow > 0) {
		if((angleIndex-1+pow<=90) &&
		   m_sqrCos[angleIndex-1+pow] >= cosSq) 
			angleIndex = angleIndex+pow;
		pow = pow >> 1;
	}

	// A negative dot product mirrors the angle into 90..180.
	if(dot < 0){
		angleIndex = 180 - angleIndex;
	}

	return angleIndex;
		
}


// Initialize the decompression.
private void initDecompression() {
	m_parentVertex = new int[m_numVertices];
	m_boxSize = PdVector.subNew(m_bndBox[1], m_bndBox[0]);
	
	m_discreteVertex = new PiVector[m_numVertices];
	for(int i = 0; i < m_numVertices; i++)
		m_discreteVertex[i] = new PiVector(m_dim);
	
	m_front = new PuFrontVertex[m_numVertices];
	// Split copies take slots from m_numVertices upwards. The queue holds the regular vertices
	// plus one entry per split symbol.
	m_queueFront  = new PuFrontVertex[2*m_numVertices];
	
	m_maxNumSplits = m_splitSymbols.length;
	m_maxNumVertices = m_numVertices + m_maxNumSplits;
	m_numSplits = 0;
	
	m_queue = new PuPriorityQueue(m_maxNumVertices);

	// Symbol counters of the contexts.
	m_vvCounter = new int[m_numVertexContexts];

	// Set the counters.
	m_fdCounter = 0;
	m_vdCounter = 0;
	
	// Set the vectors in order to m_dim
	
	if (m_dim != 3) {
		m_position.setSize(m_dim);
		m_vector1.setSize(m_dim);
		m_vector2.setSize(m_dim);
		m_prediction.setSize(m_dim);
		m_data.setSize(m_dim);
		off.setSize(m_dim);
	}
	
}



/**
 * Adds a face at vertex pSplit. The face consists of
 * vertex pSplit, one of its front neighbours, and NULL vertices.
 *
 * @param bPrev_i	Whether or not to use the previous vertex
 *				(false means using "next")
 * @param bSplit	add a face and build a splitfront
 *
 * @param bFlip		if false, the front of the split vertex is flipped
 * @param pSplit	is the vertex at which the face is added
 * @param bFreeLence	use freeLence predictor.
 */
private void decAddNewFace(boolean bPrev_i, boolean bSplit, boolean bFlip, PuFrontVertex pSplit,
		                boolean bFreeLence) {
	PuFrontVertex vs1 = pSplit;
	int fdSize, i, startOffset, increaseOffset, noe;
	PuFrontVertex pVSplit = null;
	boolean isEntry_i = true;
	boolean bOriented = true;

	// get the degree of the face, negative for unoriented faces
	fdSize = getFaceDegree(); 
	// A negative degree marks an unoriented face. An unoriented face of more than three corners
	// added on the previous side is always a split face.
	if(fdSize < 0) {
		if(fdSize < -3 && bPrev_i) {
			bSplit = true;
		}
		fdSize*=-1;
		bOriented = false;
	}
	bFreeLence = (fdSize == 3) && bFreeLence;
	int vd = m_vdCounter;
		if(bSplit){
			if(bPrev_i)
			       pVSplit = getVertexFromDistanceQueue(pSplit.m_previous,m_splitSymbols[m_numSplits]);
			else 		
			       pVSplit = getVertexFromDistanceQueue(pSplit,m_splitSymbols[m_numSplits]);
	
		}

		PiVector v = new PiVector(fdSize);

		int facei = vs1.m_incidentFaceIndex;
		int noelements = 0; //new elements, which has to be added (without special case)
		int spl = (bSplit) ? 1:0;
		int prev_i = (bPrev_i) ? 1:0;

		if(bPrev_i){
		    v.setEntry(0, vs1.m_index);
		    v.setEntry(1, vs1.m_previous.m_index);
		    v.setEntry(fdSize-1, vs1.m_next.m_index);
		}
		else{
		    v.setEntry(0, vs1.m_next.m_index);
		    v.setEntry(1, vs1.m_index);
		}
		// the rest of the vertices are NULL-vertices
		for (i = 0; i < fdSize-(2+prev_i+spl); i++){
		    v.setEntry(fdSize-1-prev_i-i,vd+i);
		}    
		// The split vertex is the third entry.
		if(bSplit){
		    v.setEntry(2,pVSplit.m_index);
		}
		PiVector el = m_geom.getElement(facei);
		i = el.getIndexOf(vs1.m_index);
		noe = el.getSize();
		isEntry_i = true;
		
		// isEntry_i is true when vs1 is followed by vs1.m_next in its incident face. It selects
		// the direction of the parallelogram prediction.
		if(el.m_data[(i+1)%noe]!=vs1.m_next.m_index)
		    isEntry_i = false;


	if(bFreeLence) {
		for(i = 0; i < fdSize-(2+prev_i+spl); i++)
			decodeGeometryFreeLencePrediction(facei, vs1,vd+i);
	}
    	else 
		for(i = 0; i < fdSize-(2+prev_i+spl); i++) 
			decodeGeometry(facei,vs1.m_index,vd+i,isEntry_i);

	if(m_fdCounter>m_numElements)
		m_geom.setNumElements(m_fdCounter);
	m_geom.setElement(m_fdCounter-1, v);

	// Oriented ? 
	if(!bOriented) 
		m_geom.setTagElement(m_fdCounter-1, 1);

	setNeighbour(facei, m_fdCounter-1, vs1.m_index, vs1.m_next.m_index);
	vs1.m_incidentFaceIndex = m_fdCounter-1;
	vs1 =vs1.m_previous;
	// Counts the new front vertices, including the split copy: fdSize-2, or one less when the
	// previous vertex is also a corner.
	noelements=fdSize-2;
	        
	if(bPrev_i){
		setNeighbour(vs1.m_incidentFaceIndex,
		             m_fdCounter-1, vs1.m_index, pSplit.m_index);
		vs1.m_incidentFaceIndex = m_fdCounter-1;
		noelements--;
	}

	PuFrontVertex vsPoss = null;
	PuFrontVertex vs =null;
	for(i = 0; i < noelements; i++){
		if(!bSplit || i < noelements-1){
	
			if(bPrev_i)
				m_front[vd]=vs1.insertNewVertex(vd);
			else
				m_front[vd]=pSplit.insertNewVertex(vd);
		
			m_queueFront[vd] = m_front[vd];
			m_queueFront[vd].m_queueIndex = vd;
			
			vs=m_front[vd];
			vs.m_incidentFaceIndex = m_fdCounter-1;
			vd++;
		}
		else {
			// The last vertex of a split face is the split vertex.
			int splitIndex = m_numVertices + m_numSplits;
			if(bPrev_i)
				vsPoss = vs1.insertSplitVertex(pVSplit);
			else
				vsPoss = pSplit.insertSplitVertex(pVSplit);
			m_numSplits++;
			m_queueFront[splitIndex] = vsPoss;
			vsPoss.m_queueIndex = splitIndex;
			vsPoss.m_incidentFaceIndex = pVSplit.m_incidentFaceIndex;
			pVSplit.m_incidentFaceIndex = m_fdCounter-1;
			// The copy inherits the boundary flag, and pVSplit loses its own.
			if(pVSplit.m_bIsBoundary)
				vsPoss.m_bIsBoundary = true;
			pVSplit.m_bIsBoundary = false;
			if(!bFlip)
				pVSplit.flipFront(vsPoss);
		}
	}
	
	startOffset   = (bPrev_i) ? 0:1;
	increaseOffset= (bSplit) ? 1:0;
		
	// Every corner's processed angle grows by its angle in the new face before any key is updated.
	// This way the enqueues and updateKey calls below see complete angles.
	for(i = 0; i < fdSize; i++) {
		increaseProcessedAngle(m_front[v.m_data[(startOffset+i)%fdSize]],
		                       discreteAngle(v.m_data[(startOffset+i)%fdSize],
		                                     v.m_data[(startOffset+i+fdSize-1)%fdSize], v.m_data[(startOffset+i+1)%fdSize]));
	}
	// Queues the new vertices. For a split face the split slot is skipped here, and its copy is
	// queued after them.
	for(i = 0; i < noelements-increaseOffset; i++){
		enqueue(m_front[vd=v.m_data[(startOffset+(fdSize-2-i))%fdSize]]);
	}
	if(vsPoss != null)
		enqueue(vsPoss);
	for(i = 0; i < fdSize; i++){
		updateKey(m_front[v.m_data[(i+startOffset)%fdSize]]);
	}
	}




/**
 * Extrapolates the position of a vertex according to the prediction
 * scheme that was used in the encoder.
 *
 * @param el is the triangle from which the position is predicted.
 *
 * @param vs1 is the vertex of el at which the prediction starts.
 *
 * @param a_dir is the direction of insertion.
 *
 * @return returns the predicted vertex position.
 */
protected PiVector predictVertexPosition(PiVector el, int vs1, boolean a_dir) {
	// Corners are taken cyclically from vs1, so el must be a triangle containing vs1. The result
	// is written into m_prediction and returned.
	int n = el.getIndexOf(vs1);

	if(a_dir){
		// P0 + mP1 - mP2
		m_prediction.add(            m_discreteVertex[el.m_data[n]],
		                                              m_discreteVertex[el.m_data[(n+1)%3]]);	
		m_prediction.sub(            m_discreteVertex[el.m_data[(n+2)%3]]);
	}

	else {
		// P0 - mP1 + mP2
		m_prediction.sub(             m_discreteVertex[el.m_data[n]],
		                                                m_discreteVertex[el.m_data[(n+1)%3]]);	    
		m_prediction.add(             m_discreteVertex[el.m_data[(n+2)%3]]);   
	}
	
	return m_prediction;

}

private void decompressAttributes(PgJvzCode jvxIn) {
//	Globale Permutation der Vertices der Elemente ...

	PuArithmeticCoder arCoder = new PuArithmeticCoder();

//  1a) Decode the vertex indices and reorder the vertices.
	int[] vpi = arCoder.decodePermutation(jvxIn.getVertexIndexCode());
//		globale Permutation der Indexe der Elemente ...
	int[] epi = arCoder.decodePermutation(jvxIn.getElementIndexCode());
	// Parents are taken in decoding order, before elements are reordered.
	int[] parentElement = decMakeElementParentVector();

//  2b) Restore the start index of each element.
	int[] localIndex = arCoder.decode(jvxIn.getLocalIndexCode());

	if(localIndex != null) {
		for(int ind = 0; ind < m_numElements; ind++) {
			PiVector f = m_geom.getElement(ind);
			PiVector n = m_geom.getNeighbour(ind);
			// Rotates the face and its neighbour vector together, keeping slots aligned. Example:
			// size 4, minimum at 3 and localIndex 1 give (1-3+4)%4 = 2 shifts. This uses decoder
			// numbering, so it runs before the vpi remap.
			int offset = (localIndex[ind] - f.indexOfMin() + f.getSize()) % f.getSize();
			for(int j=0; j<offset; j++) {
				f.shift(1);
				n.shift(1);
			}
		}
	}


	if(vpi != null) {
		for(int ind = 0; ind < m_numElements; ind++) {
			PiVector f = m_geom.getElement(ind);
			int n = f.getSize();
			for(int indf = 0; indf < n; indf++){
				f.m_data[indf] = vpi[f.m_data[indf]];
			}
		}
	}
	else {
		vpi = new int[m_numVertices];
		for(int ind = 0; ind < m_numVertices; ind++)
			vpi[ind] = ind;
	}

	if(epi != null) {
		// The old order is copied because nef is overwritten in place. Element i moves to slot
		// epi[i], and neighbours are rebuilt for the new indices.
		PiVector[] ef = PiVector.copyNew(m_geom.getElements(), m_numElements);
		PiVector[] nef = m_geom.getElements();
		for(int elInd = 0; elInd < m_numElements; elInd++) {
			nef[epi[elInd]] = ef[elInd];
		}
		m_geom.setElements(nef);
		m_geom.makeNeighbour();
	}


// 4) Reconstruct the vertices from the discrete vertices.

	// Add the offsets (erroneous corrections).
	PdVector[] error = arCoder.PdVectorDecode(jvxIn.getDiscrErrorCode());
	// Without errors positions are set at vpi slots; otherwise each error is added together with
	// the position onto the existing vertex.
	if(error == null)
		for(int ind = 0; ind < m_numVertices; ind++)
			m_geom.setVertex(vpi[ind], computeVertexPosition(m_discreteVertex[ind]));
	else 
		for(int ind = 0; ind < m_numVertices; ind++) {
			m_geom.getVertex(vpi[ind]).add(computeVertexPosition(m_discreteVertex[ind]),error[ind]);
		}

	// 5) Decode Colors.
	Color[] color = arCoder.decodeColors(m_parentVertex, jvxIn.getVertexColorCode());
	if(color != null) {
		for(int ind = 0; ind < m_numVertices; ind++) {
			m_geom.setVertexColor(vpi[ind], color[ind]);
		}
	}
	
	// 6) Decode Texture.
	
	
	PdVector[] texture = arCoder.decodeTextures(m_parentVertex, jvxIn.getVertexTextureCode());
	
	if(texture != null){
		for (int ind = 0; ind < m_numVertices; ind++) {
			m_geom.setVertexTexture(vpi[ind], texture[ind]);
		}
	}
	
	
	// 7a) Decode Element Color.
	
	PdVector[] elementTexture;
	
	color = arCoder.decodeColors(parentElement, jvxIn.getElementColorCode());
	if (color != null) {
		if(epi != null) {
			for(int ind=0; ind<m_numElements; ind++)
				m_geom.setElementColor(epi[ind], color[ind]);
		}
		else
			m_geom.setElementColors(color);
		
	}

	color = arCoder.decodeColors(parentElement, jvxIn.getElementBackColorCode());
	if (color != null) {
		if(epi != null) {
			for(int ind=0; ind<m_numElements; ind++)
				m_geom.setElementBackColor(epi[ind], color[ind]);
		}
		else 
			m_geom.setElementBackColors(color);
	}
	// 7b) Decode Element Texture.

	byte[] elementTextureCode;
	elementTextureCode = jvxIn.getElementTextureCode();
	if(elementTextureCode != null) {
		int n = 0;
		PiVector[] el = m_geom.getElements();
		elementTexture = arCoder.PdVectorDecode(elementTextureCode);

	        PdVector[][] ets = new PdVector[m_numElements][];
	        for(int ind=0; ind<m_numElements; ind++) {
	        	// Textures are read in decoding order: decoder element ind now sits at epi[ind]
	        	// and takes one vector per corner.
	        	int elInd = (epi != null) ? epi[ind] : ind;
	        	int sizFb = el[elInd].getSize();
	        	ets[elInd] = new PdVector[sizFb];
	        	for(int j=0; j<sizFb; j++) {
	        		ets[elInd][j] = elementTexture[n++];
	        	}
	        }
	        m_geom.setElementTextures(ets);
	}

	// 8) Compute the normals.
	m_geom.makeVertexNormals();
	m_geom.makeElementNormals();
	
	PdVector[] normal;
	// 9) Decode vertex normals.
	normal = arCoder.PdVectorDecode(jvxIn.getVertexNormalCode());
	// Decoded normals are added to the computed ones.
	if(normal != null) {
		for(int ind=0; ind<m_numVertices; ind++) {
			m_geom.getVertexNormal(vpi[ind]).add(normal[ind]);
		}
	}
	// 10) Decode element normals.
	normal = arCoder.PdVectorDecode(jvxIn.getElementNormalCode());
	if(normal != null) {
		if(epi != null) {
			for(int ind=0; ind<m_numElements; ind++) {
				m_geom.getElementNormal(epi[ind]).add(normal[ind]);
			}
		}
		else {
			for(int ind=0; ind<m_numElements; ind++) {
				m_geom.getElementNormal(ind).add(normal[ind]);
			}
		}
	}

	// 11) Decode Vectorfields.
	PdVector[] floatVector;
	int numVF = jvxIn.getNumStoredVectorFields();
	
	for(int k=0; k<numVF; k++) {		
		floatVector = arCoder.PdVectorDecode(jvxIn.getVectorFieldCode(k));
		m_geom.getVectorField(k).setVectors(floatVector);
	
	}

	// needResizing for correct dimension and resolution.
	double vertexResizeFactor = jvxIn.getResizeFactor();

	// A factor of 1 needs no scaling, and 0 is skipped to avoid dividing by zero.
	if(vertexResizeFactor != 1.0 && vertexResizeFactor != 0.0) {
		PdVector[] vt = m_geom.getVertices();
		for(int ind=0; ind<m_numVertices; ind++) {
			vt[ind].multScalar(1.0/vertexResizeFactor);
		}
	}

}
/**
 * Decode the next face.
 *
 * @return Returns the degree of the next face, negative for an unoriented face.
 */

private int getFaceDegree() {
	// The counter advances before the face is stored, so the face just read has index
	// m_fdCounter-1.
	return m_elementSymbols[m_fdCounter++];
}



/**
 * Decode the next \type{VV Symbol}.
 * @param context. The BinArith-Context of the symbol.
 * @return Returns the vertex type, like #CLOSE_NARROW,~...
 */

private int getVertexCode(int context) {
	// Each context has its own symbol array and counter, read strictly in order. If one context()
	// result differs, every later symbol in that context is misread.
	m_vvCounter[context]++;
	return m_vertexSymbols[context][m_vvCounter[context]-1];
}



/**
 * Extrapolate the context code in the vertex.
 *
 * @param vs1 is the vertex where the angle is extrapolated.
 *
 * @return Return the context code.
 */
private int context(PuFrontVertex vs1) {

	if(m_numVertexContexts == 1)
	   return 0;

	int angle = vs1.m_key;
 	if(m_contextThreshold[0] > angle){
		return 0;
	}
	// Returns the largest i whose threshold m_contextThreshold[i-1] is <= the key. Example with
	// ascending thresholds {90, 180} and three contexts: 50 gives 0, 100 gives 1 and 200 gives 2.
	for(int i = m_numVertexContexts-1; i >0; i--)
		if(m_contextThreshold[i-1] <= angle)
			return i;
	    return 0;
}

/**
 * Joins element el with its neighbour across the edge at localIndex.
 * The neighbour is tagged for removal.
 */
private void joinFace(int el, int localIndex) {
	PiVector f = m_geom.getElement(el);
	PiVector n = m_geom.getNeighbour(el);
	int ne = f.getSize();
	// The shared edge runs from corner localIndex+1 to corner localIndex+2.
	int e2 = n.m_data[localIndex];

	PiVector f2 = m_geom.getElement(e2);
	PiVector n2 = m_geom.getNeighbour(e2);
	int ne2 = f2.getSize();
	int p2 = f2.getIndexOf(f.m_data[(localIndex+1)%ne]);
	// The neighbour must run the shared edge opposite to f; otherwise f2 and its neighbours are
	// reversed around p2 first.
	if(f2.m_data[(p2+ne2-1)%ne2] != f.m_data[(localIndex+2)%ne]) {
		// Reverse the orientation of the neighbour.
		PiVector ef = new PiVector(ne2);
		PiVector ne2n = new PiVector(ne2);
		for(int i=0; i<ne2; i++) {
			ef.m_data[(p2+i)%ne2] = f2.m_data[(p2+ne2-i)%ne2];
			ne2n.m_data[(p2+i)%ne2] = n2.m_data[(p2+2*ne2-3-i)%ne2];
		}
		f2.copy(ef);
		n2.copy(ne2n);
	}
		
	// The shared edge's endpoints are kept once, so a triangle and a quad give 5 corners.
	// Neighbours of e2 are redirected to el, and e2 is tagged 2.
	PiVector ef = new PiVector(ne+ne2-2);
	PiVector ne2n = new PiVector(ne+ne2-2);
	for(int i=0; i<ne2-1; i++) {
		ef.m_data[i+1] = f2.m_data[(p2+i)%ne2];
		ne2n.m_data[i] = n2.m_data[(p2+ne2+i-1)%ne2];
		if(ne2n.m_data[i] != -1)
			m_geom.getNeighbour(ne2n.m_data[i]).setEntry(m_geom.getOppVertexLocInd(e2, (p2+ne2+i-1)%ne2), el);
	}
	for(int i=0; i<ne-1; i++) {
		ef.m_data[(ne2+i)%(ne+ne2-2)] = f.m_data[(localIndex+2+i)%ne];
		ne2n.m_data[ne2+i-1] = n.m_data[(localIndex+1+i)%ne];
	}
	m_geom.setElement(el, ef);
	m_geom.getNeighbour(el).copy(ne2n);
	m_geom.setTagElement(e2, 2);
}


public void init() {
	super.init();

}



}
