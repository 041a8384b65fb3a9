package dev.compress;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgVertexStar;
import jvx.loader.PsJvzConfig;
import jvx.util.PuPriorityQueue;

public class PuJvzEncoder extends PuJvzDecoder {

	/**
	 * utility flag
	 */
	protected boolean m_bResizeDecimal = true;
	/**
	 * number of bits per dimension
	 */
	protected static final int m_resolutionBits = 12;
	/**
	 * 2^m_resolutionBits-1
	 */
	protected static final int m_resolution = (1 << m_resolutionBits) - 1;

	/**
	 * optimal scaling factor
	 */
	protected double m_resizeFactor = 1.0;

	/**
	 * object to store encoded geometry data
	 */
	protected PgJvzCode m_geomCode = null;
	/**
	 * Valences of vertices belonging to faces from the front.
	 */
	protected PiVector m_freeEdges = null;

	private PiVector m_outputAngle = null;
	private PiVector m_outputValue = null;
	private int m_numVertexOutputs = 0;

	/**
	 * original indices of the vertices in the order they are encoded
	 */
	protected int m_originalVertexIndex[] = null;
	/**
	 * new indices of the elements in order they are encoded
	 */
	protected int m_newElementIndex[] = null;
	/**
	 * counter for the new element indices
	 */
	protected int m_elIndexCounter;

	private int m_arrayIncrement; // used if run out of space for output
									// arrays

	private final int m_numVertexSymbols = 13;

	// constants for threshold improvement part of compression
	private static final int m_discreteAngle = 1;
	/**
	 * Angles above this share the last discrete angle.
	 */
	private static final int m_maxAngle = 600;
	private int m_numDiscreteAngles;
	/**
	 * Cost of each extra vertex context, in the units of computeCompressedSize.
	 */
	protected final int m_contextPenalty = 64;

	/**
	 * Where initComponent starts its search; it never moves back.
	 */
	private int m_firstElement = 0;

	private PiVector m_diff = new PiVector(m_dim);

	private PgVertexStar m_vs = new PgVertexStar();

	/**
	 * object holding JVZ configuration settings
	 */
	protected static PsJvzConfig m_jvzConfig;

	private int[] invertPermutation(int oldToNew[]) {

		// Each entry must be a distinct index in range; {2, 0, 1} becomes {1, 2, 0}.
		int newToOld[] = new int[oldToNew.length];

		for (int oldInd = 0; oldInd < oldToNew.length; oldInd++) {

			newToOld[oldToNew[oldInd]] = oldInd;
		}

		return newToOld;
	}

	/**
	 * Distributes the stored outputs to the vertex contexts.
	 */
	private void makeContextArrays() {

		// Each output goes to the highest context whose threshold does not exceed its stored
		// angle; thresholds ascend. With thresholds {100, 300}, angles below 100 go to 0, 100..299
		// to 1, and 300 up to 2. Rows are sized for all outputs, since all may land in one
		// context.
		m_vertexSymbols = new int[m_numVertexContexts][m_numVertexOutputs];
		m_vvCounter = new int[m_numVertexContexts];

		for (int outputInd = 0; outputInd < m_numVertexOutputs; outputInd++) {

			int context = 0;

			if (m_numVertexContexts != 1
					&& m_contextThreshold[0] <= m_outputAngle.m_data[outputInd]) {

				// The check above guarantees threshold 0 is reached, so this scan stops at context
				// 1 at the latest.
				for (context = m_numVertexContexts - 1; m_contextThreshold[context - 1] > m_outputAngle.m_data[outputInd]; context--) {

				}
			}
			m_vertexSymbols[context][m_vvCounter[context]] = m_outputValue.m_data[outputInd];
			m_vvCounter[context]++;
		}
	}

	/**
	 * @return the jvzConfig
	 */
	public static PsJvzConfig getJvzConfig() {
		return m_jvzConfig;
	}

	/**
	 * @param jvzConfig
	 *            the jvzConfig to set
	 */
	public static void setJvzConfig(PsJvzConfig jvzConfig) {
		m_jvzConfig = jvzConfig;
	}

	/**
	 * @return true if the geometry is a manifold
	 */
	private boolean isManifold() {

		// surface should be manifold for compression -- check here!
		int valence[] = new int[m_numVertices];
		// A vertex passes if the star built from one of its faces covers every face counted at it
		// and its link repeats no vertex. Vertices in no face are skipped.
		PiVector vertexFace = new PiVector(m_numVertices);
		vertexFace.setConstant(-1);
		PiVector tmp = null;

		for (int elInd = 0; elInd < m_numElements; elInd++) {
			tmp = m_geomCode.getElement(elInd);
			int elSize = tmp.getSize();
			for (int i = 0; i < elSize; i++) {
				valence[tmp.m_data[i]]++;
				vertexFace.m_data[tmp.m_data[i]] = elInd;
			}
		}

		PgVertexStar vs = new PgVertexStar();
		PiVector link = null;

		for (int vInd = 0; vInd < m_numVertices; vInd++) {

			if (vertexFace.m_data[vInd] > -1) {

				vs.makeVertexStar(m_geom, vInd, vertexFace.m_data[vInd]);
				int vInd_valence = vs.getSize();

				if (vInd_valence != valence[vInd]) {
					return false;
				}

				link = vs.getLink();
				link.sort();

				int i;

				for (i = 0; i < vInd_valence - 1; i++) {
					if (link.m_data[i] == link.m_data[i + 1]) {
						return false;
					}
				}
			}
		}

		return true;

	}

	/**
	 * @param focus
	 */
	private void closeBoundaryFocus(PuFrontVertex focus) {

		// Both edges at the focus are boundary now. The next vertex is raised by 180 only the
		// first time the focus turns boundary, so the angle is not counted twice.
		focus.m_previous.m_bIsBoundary = true;

		if (!focus.m_bIsBoundary) {
			focus.m_bIsBoundary = true;
			increaseProcessedAngle(focus.m_next, BND_ANGLE);
			updateKey(focus.m_next);
		}

		// focus border edge?
		if (m_front[focus.m_index] == focus) {
			m_front[focus.m_index] = focus.m_split;
		}

		focus.removeFromFrontLinks();
	}

	/**
	 * @param focus
	 * @return false only if the focus could not be closed
	 */
	private boolean closeFocus(PuFrontVertex focus) {
		// close with new element

		// find tip vertex
		PuFrontVertex tipVertex = focus.m_next;
		// Tip and end are read before the focus leaves the front, since its links are removed
		// below.
		PuFrontVertex endVertex = focus.m_previous;

		// In upTree mode the face also reaches the focus' previous vertex. On BOUNDARY the focus is
		// re-enqueued and false returned.
		if (addNewFace(true, focus, false) == BOUNDARY) {
			enqueue(focus);
			return false;
		}

		focus.removeFromFront();
		// we may have removed an edge that
		// was border edge, so need to readjust
		// front:

		// focus border edge?
		if (m_front[focus.m_index] == focus) {
			m_front[focus.m_index] = focus.m_split;
		}

		focus.removeFromFrontLinks();

		// If tip links straight to end, the loop has only these two vertices left and is finished.
		// Both leave m_front where they are the representative, their angles reset and the list is
		// deleted. Otherwise the closing face used one free edge at each.
		if (tipVertex.m_next == endVertex) {

			if (m_front[endVertex.m_index] == endVertex) {
				m_front[endVertex.m_index] = endVertex.m_split;
			}
			// tip vertex border edge? -- maybe we just
			// removed a border edge, so need to readjust
			// front
			if (m_front[tipVertex.m_index] == tipVertex) {
				m_front[tipVertex.m_index] = tipVertex.m_split;
			}

			endVertex.m_frontAngle = 0;
			tipVertex.m_frontAngle = 0;

			tipVertex.deleteList();

			return true;

		}

		endVertex.m_freeEdges--;
		tipVertex.m_freeEdges--;

		return true;

	}

	/**
	 * 
	 * @param f
	 * @param fromIndex
	 * @param toIndex
	 */
	private void splitFace(int f, int fromIndex, int toIndex) {

		// Cuts face f along the diagonal between its corners fromIndex and toIndex. The diagonal
		// belongs to both parts, so the two sizes add up to the old degree plus 2. Example: degree
		// 6, from 1, to 4 gives part 1 = corners 4,5,0,1 and part 2 = corners 1,2,3,4. The two
		// corners must not be adjacent, or one part has fewer than 3 vertices. Part 1 keeps index
		// f and part 2 takes the next free element index.
		PiVector oldEl = m_geom.getElement(f);
		PiVector oldNeigh = m_geom.getNeighbour(f);

		int oldElSize = oldEl.getSize();

		int splitVertexFrom = oldEl.m_data[fromIndex];
		int splitVertexTo = oldEl.m_data[toIndex];

		int newElSize1 = (oldElSize + fromIndex - toIndex + 1) % oldElSize;

		PiVector newElement1 = new PiVector(newElSize1);
		PiVector newNeigh1 = new PiVector(newElSize1);

		int newElSize2 = (oldElSize + toIndex - fromIndex + 1) % oldElSize;

		PiVector newElement2 = new PiVector(newElSize2);
		PiVector newNeigh2 = new PiVector(newElSize2);

		int newIndex;
		for (int indElem = 0; indElem < newElSize2; indElem++) {

			newIndex = (fromIndex + indElem) % oldElSize;

			newElement2.m_data[indElem] = oldEl.m_data[newIndex];

		}

		// Neighbour j of an element lies across the edge from corner j+1 to corner j+2, the same
		// convention getNextFace reads. So the first size-2 entries of part 2 are the old outer
		// edges in order. Only part 2's outer neighbours need repointing, because part 1 keeps
		// index f.
		for (int indEl = 0; indEl < newElSize2 - 2; indEl++) {

			newIndex = (fromIndex + indEl) % oldElSize;

			newNeigh2.m_data[indEl] = oldNeigh.m_data[newIndex];

			if (newNeigh2.m_data[indEl] != -1) {

				// now update neighbour vector of old neighbour
				int neigh = newNeigh2.m_data[indEl];

				// the copy is deep, so that instance sharing is off
				m_geom.setNeighbour(neigh, PiVector.copyNew(m_geom
						.getNeighbour(neigh)));

				PiVector tmpNeigh = m_geom.getNeighbour(neigh);

				// because we did deep copy, just set old element index
				// replaced with new element index
				tmpNeigh.m_data[m_geom.getOppVertexLocInd(f, newIndex)] = m_numElements;
			}
		}
		// Entry size-2 is the diagonal (to, from), shared with part 1 at index f. The last entry
		// is the old edge (from, from+1).
		newNeigh2.m_data[newElSize2 - 2] = f;
		newIndex = (fromIndex + oldElSize - 1) % oldElSize;
		newNeigh2.m_data[newElSize2 - 1] = oldNeigh.m_data[newIndex];

		if (newNeigh2.m_data[newElSize2 - 1] != -1) {

			// now update neighbour vector of old neighbour
			int neigh = newNeigh2.m_data[newElSize2 - 1];

			// the copy is deep, so that instance sharing is off
			m_geom.setNeighbour(neigh, PiVector.copyNew(m_geom
					.getNeighbour(neigh)));

			PiVector tmpNeigh = m_geom.getNeighbour(neigh);

			// because we did deep copy, just set old element index
			// replaced with new element index
			tmpNeigh.m_data[m_geom.getOppVertexLocInd(f, newIndex)] = m_numElements;
		}

		for (int indElem = 0; indElem < newElSize1; indElem++) {

			newIndex = (toIndex + indElem) % oldElSize;

			newElement1.m_data[indElem] = oldEl.m_data[newIndex];

		}

		for (int indEl = 0; indEl < newElSize1 - 2; indEl++) {

			newIndex = (toIndex + indEl) % oldElSize;

			newNeigh1.m_data[indEl] = oldNeigh.m_data[newIndex];

		}
		newNeigh1.m_data[newElSize1 - 2] = m_numElements;
		newIndex = (toIndex + oldElSize - 1) % oldElSize;
		newNeigh1.m_data[newElSize1 - 1] = oldNeigh.m_data[newIndex];

		// The count grows before setElement so that the slot for part 2 exists.
		m_numElements++;
		m_geom.setNumElements(m_numElements);

		// store old element
		m_geom.setElement(f, newElement1);
		// set neighbour for old face
		m_geom.setNeighbour(f, newNeigh1);

		m_geom.setElement(m_numElements - 1, newElement2);
		m_geom.setNeighbour(m_numElements - 1, newNeigh2);

		// now adjust free valences of split vertices
		if (!(m_front[splitVertexFrom].m_split == null)) {
			findSplitVertexInstance(splitVertexTo, splitVertexFrom).m_freeEdges++;
		} else {
			m_front[splitVertexFrom].m_freeEdges++;
		}

		if (!(m_front[splitVertexTo].m_split == null)) {
			findSplitVertexInstance(splitVertexFrom, splitVertexTo).m_freeEdges++;
		} else {
			m_front[splitVertexTo].m_freeEdges++;
		}

	}

	/**
	 * 
	 * @param pos
	 */
	private void outputVertexData(PiVector pos) {

		// m_vertexData holds dim ints per vertex and is sized for numVertices, so each vertex is
		// output exactly once.
		for (int indCoord = 0; indCoord < m_dim; indCoord++) {

			m_vertexData[m_dim * m_vdCounter + indCoord] = pos.m_data[indCoord];
		}

		m_vdCounter++;

	}

	/**
	 * 
	 * @param inputAngle
	 * @param inputValue
	 */
	private void storeOutput(int inputAngle, int inputValue) {

		// Both arrays grow by m_arrayIncrement, numVertices/10 + 1, when full.
		if (m_numVertexOutputs == m_outputValue.getSize()) {
			m_outputValue.setSize(m_numVertexOutputs + m_arrayIncrement);
			m_outputAngle.setSize(m_numVertexOutputs + m_arrayIncrement);
		}

		// The angle is stored with its sign flipped; makeContextArrays and integrateValues read
		// this stored value.
		m_outputAngle.m_data[m_numVertexOutputs] = -inputAngle;
		m_outputValue.m_data[m_numVertexOutputs] = inputValue;
		m_numVertexOutputs++;
	}

	/**
	 * 
	 * @param parentVertex
	 * @param originalVertexIndex
	 * @return parent vertex indices in encoding order
	 */
	private int[] makeVertexParentVector(int[] parentVertex,
			int[] originalVertexIndex) {

		// Converts parents given by original index into parents by encoding position. If slot 4
		// holds vertex 9, whose parent sits in slot 1, entry 4 becomes 1. Roots are -1; skipped
		// slots read 0.
		int[] newParentVertex = new int[m_numVertices];

		int[] originalParentIndex = invertPermutation(originalVertexIndex);

		for (int indVertex = 0; indVertex < m_numVertices; indVertex++) {
			if (originalVertexIndex[indVertex] < 0)
				continue;

			// no parent vertex -> root of tree
			newParentVertex[indVertex] = -1;
			if (parentVertex[originalVertexIndex[indVertex]] >= 0) {

				// get new parent index
				newParentVertex[indVertex] = originalParentIndex[parentVertex[originalVertexIndex[indVertex]]];
			}

		}

		return newParentVertex;
	}

	/**
	 * @param oldToNewIndex
	 * @return parent element indices in encoding order
	 */
	private int[] makeElementParentVector(int[] oldToNewIndex) {

		// An element's parent is the neighbour with the smallest encoding index. Element 0, and
		// elements whose smallest neighbour comes later, are roots (-1). The argument maps
		// encoding position to original element.
		int[] newParentElement = new int[m_numElements];

		newParentElement[0] = -1;

		for (int indEl = 1; indEl < m_numElements; indEl++) {

			// get element neighbours
			PiVector tmpNeigh = m_geom.getNeighbour(oldToNewIndex[indEl]);

			int minPrev = Integer.MAX_VALUE;

			for (int indNeigh = 0; indNeigh < tmpNeigh.getSize(); indNeigh++) {

				if (tmpNeigh.m_data[indNeigh] >= 0
						&& m_newElementIndex[tmpNeigh.m_data[indNeigh]] < minPrev) {
					minPrev = m_newElementIndex[tmpNeigh.m_data[indNeigh]];
				}
			}

			// the parent must have a lower element index than the current one
			if (minPrev > indEl)
				minPrev = -1;

			newParentElement[indEl] = minPrev;
		}

		return newParentElement;

	}

	/**
	 * @return true if an element has less than 3 vertices
	 */
	private boolean hasDegenerateElements() {

		PiVector[] allEls = m_geom.getElements();

		for (int i = 0; i < m_numElements; i++) {

			if (allEls[i].getSize() < 3)
				return true;
		}

		return false;
	}

	/**
	 * 
	 * @param vertices
	 * @param numVertices
	 * @return cubic bounding box as minimum and maximum corner
	 */
	private static PdVector[] calculateBoundingBox(PdVector[] vertices,
			int numVertices) {

		// Per axis, finds the smallest interval with power-of-two or dyadic ends that holds [min,
		// max]. Then every axis is widened to the largest width, so the box is a cube and all axes
		// share one step size.
		int dim = vertices[0].getSize();
		PdVector minBox = new PdVector(dim);
		PdVector maxBox = new PdVector(dim);
		PdVector[] boundingBox = new PdVector[] { new PdVector(dim),
				new PdVector(dim) };

		// Double.MIN_VALUE is the smallest positive double, not the most negative one.
		double diameter = Double.MIN_VALUE;
		// now compute all the real dimensions for position coordinates
		PdVector.min(minBox, vertices, numVertices);
		PdVector.max(maxBox, vertices, numVertices);

		// compute one bounding box for all vertices

		double xMin, xMax, lx, ux, minSize;

		for (int j = 0; j < dim; j++) {

			xMin = minBox.m_data[j];
			xMax = maxBox.m_data[j];

			// A range across zero gets the symmetric [-2^k, 2^k]; min -3, max 1 gives [-4, 4].
			if (xMin < 0. && xMax >= 0) {

				lx = -1.;
				ux = 1.;

				while (!(lx <= xMin && ux > xMax)) {
					lx *= 2;
					ux *= 2;
				}

				while (lx / 2. <= xMin && ux / 2. > xMax) {

					lx /= 2;
					ux /= 2;
				}

			} else if (xMax > 0.) {

				// For a positive range, ux is the smallest power of two above max. If the whole
				// range sits in the upper half, the interval is halved until its midpoint falls in
				// (min, max]. Example: min 5, max 6 gives [4, 8]; min 1, max 6 gives [0, 8].
				ux = 1.;

				while (!(ux > xMax))
					ux *= 2;

				while (!(ux / 2. <= xMax))
					ux /= 2;

				// now divide interval until border points are as close as
				// possible but only one can lie on ux
				if (!(ux / 2. > xMin) && xMin != xMax) {

					lx = ux / 2.;

					for (double mid = (ux + lx) / 2.; mid > xMax || mid <= xMin; mid = (ux + lx) / 2.) {

						if (mid > xMax) {
							ux = mid;
						} else {
							lx = mid;
						}
					}

				} else {
					lx = 0.;
				}

			} else if (xMin < 0.0) {

				lx = -1.;

				while (!(lx <= xMin))
					lx *= 2;

				while (!(lx / 2. > xMin))
					lx /= 2;

				// now divide interval until border points are as close as
				// possible but only one can lie on ux
				if (!(lx / 2. <= xMax) && xMin != xMax) {

					ux = lx / 2.;

					for (double mid = (ux + lx) / 2.; mid > xMax || mid <= xMin; mid = (ux + lx) / 2.) {

						if (mid > xMax) {
							ux = mid;
						} else {
							lx = mid;
						}
					}

				} else {
					ux = 0.;
				}

			} else {

				// Only an all-zero axis reaches this branch; it gets [-1, 1].
				lx = -1.;
				ux = 1.;
			}

			boundingBox[0].m_data[j] = lx;
			boundingBox[1].m_data[j] = ux;

			minSize = ux - lx;
			diameter = Math.max(diameter, minSize);
		}

		// now only have 1 size -> same for each axis

		for (int i = 0; i < dim; i++) {
			boundingBox[1].m_data[i] = boundingBox[0].m_data[i] + diameter;
		}

		return boundingBox;

	}

	/**
	 * @param logInd
	 */
	private void outputSplitCode(int logInd) {

		// Writes at m_numSplits-1, so the caller increments m_numSplits first.
		if (m_splitSymbols.length == m_numSplits - 1) {

			int[] tmpArray = new int[m_numSplits + m_arrayIncrement];

			System.arraycopy(m_splitSymbols, 0, tmpArray, 0, m_numSplits - 1);
			m_splitSymbols = tmpArray;
		}

		m_splitSymbols[m_numSplits - 1] = logInd;

	}

	/**
	 * Encodes the given geometry, returns null if it cannot be compressed.
	 */
	public PgJvzCode encodeGeometry(PgJvxSrc jvxSrc) {

		m_mem = PsDebug.getMemoryTotal();

		PsDebug.initMemory();

		// make new geometry object
		m_geom = new PgElementSet();
		m_geom.setEnabledInstanceSharing(true);
		m_geom.setJvx(jvxSrc);
		// Face splitting rewrites the element and neighbour arrays of m_geom; m_geomCode keeps the
		// input elements for the restore in encode(). The vertices are copied too, since they are
		// rescaled and overwritten with their discretization errors.
		m_geom.setNeighbours(PiVector.copyNew(m_geom.getNeighbours(),
				m_geom.getNumElements()));
		m_geom.setElements(PiVector.copyNew(m_geom.getElements(),
				m_geom.getNumElements()));
		m_geom.setVertices(PdVector.copyNew(m_geom.getVertices(), m_geom.getNumVertices()));

		// this is the output code object
		m_geomCode = new PgJvzCode();
		m_geom.setEnabledInstanceSharing(true);
		m_geomCode.setEnabledInstanceSharing(true);
		m_geomCode.copy(jvxSrc);
		m_geomCode.setName(jvxSrc.getName());
		m_geom.setEnabledInstanceSharing(false);
		m_geomCode.setEnabledInstanceSharing(false);

		m_numVertices = m_geom.getNumVertices();
		m_numElements = m_geom.getNumElements();
		m_dim = m_geom.getDimOfVertices();

		// Input the front algorithm cannot handle is rejected; null tells the caller to save plain
		// JVX.
		if (!isManifold()) {

			PsDebug.message("Geometry must be manifold for compression. " +
							"Geometry is saved as JVX.");

			return null;
		}

		if (hasDegenerateElements()) {

			PsDebug.message("Element size must be >=3 for compression. " +
							"Geometry is saved as JVX.");

			return null;
		}

		if (hasValence2Vertices()) {

			PsDebug.message("Can't handle interior vertices of valence 2. "
					+ "Geometry is saved as JVX.");

			return null;
		}

		// now start compression
		encode();

		return m_geomCode;
	}

	/**
	 * 
	 * @param fInd
	 * @param vParInd
	 * @param vInd
	 * @param isOriented
	 */
	private void encodeGeometry(int fInd, int vParInd, int vInd,
			boolean isOriented) {

		// Sets tag 0, which encode() uses to find unreached vertices. The encoding slot must be
		// written before outputVertexData advances m_vdCounter.
		if (vParInd != -1)
			m_parentVertex[vInd] = vParInd;

		m_originalVertexIndex[m_vdCounter] = vInd;
		m_geom.setTagVertex(vInd, 0);

		if (fInd < 0) {
			// no face to predict from, encode position coordinates

			outputVertexData(m_discreteVertex[vInd]);
			return;
		}

		PiVector newEl = m_geom.getElement(fInd);

		// encode position
		if (newEl.getSize() == 3 && m_fdCounter != 0) {

			m_diff = predictVertexPosition(newEl, vParInd, isOriented);
			m_diff.sub(m_discreteVertex[vInd]);
			outputVertexData(m_diff);

		} else {
			outputVertexData(m_discreteVertex[vInd]);
		}

	}

	private void improveThreshold() {

		// Greedy context search over the discrete angles. Each pass doubles the threshold list and
		// moves every inner threshold to the position that gives the smallest estimated code for
		// the two contexts it separates. It then drops empty contexts and adds m_contextPenalty
		// per extra context. Passes stop once the total no longer falls. Starting at
		// Long.MAX_VALUE, which is below positive infinity, forces at least one pass.
		double currentBestSum = Long.MAX_VALUE;
		double previousBestSum = Double.POSITIVE_INFINITY;
		int numContexts = 1;

		int valueCounts[][] = integrateValues();

		int contextThreshold[] = new int[numContexts + 1];
		int[] transCountsLeft = new int[m_numVertexSymbols];
		int[] transCountsRight = new int[m_numVertexSymbols];

		contextThreshold[0] = 0;
		contextThreshold[numContexts] = m_numDiscreteAngles - 1;

		// subdivide the contexts as long as the estimated code size decreases
		while (currentBestSum < previousBestSum) {

			previousBestSum = currentBestSum;

			double sumLeft = 0;
			double sumRight = 0;

			int numThresholds = 2 * numContexts;

			// twice as much thresholds now, but first and last
			// remain the same
			int[] newContextThreshold = new int[numThresholds + 1];

			// Each old boundary is written twice, so thresholds 0,300,600 become 0,300,300,600,600
			// before they are moved apart.
			for (int indCont = 0; indCont < numThresholds / 2; indCont++) {

				newContextThreshold[2 * indCont] = contextThreshold[indCont];
				newContextThreshold[2 * indCont + 1] = contextThreshold[indCont + 1];

			}

			newContextThreshold[numThresholds] = m_numDiscreteAngles - 1;

			contextThreshold = newContextThreshold;

			for (int indCont = 0; indCont < numThresholds - 1; indCont++) {

				for (int indSym = 0; indSym < m_numVertexSymbols; indSym++) {

					transCountsLeft[indSym] = 0;
					transCountsRight[indSym] = 0;

					for (int discAngle = contextThreshold[indCont]; discAngle < contextThreshold[indCont + 2]; discAngle++) {

						transCountsRight[indSym] += valueCounts[indSym][discAngle];
					}
				}

				// now move transition between new contexts
				// and calculate change in code size
				contextThreshold[indCont + 1] = contextThreshold[indCont];

				// a split has to save at least the context penalty
				double currentBestSplit = PuArithmeticCoder.computeCompressedSize(transCountsRight)
						- m_contextPenalty;
				double bestLeft = 0;
				sumRight = currentBestSplit + m_contextPenalty;

				for (int tempIncrement = contextThreshold[indCont] + 1; tempIncrement < contextThreshold[indCont + 2] - 1; tempIncrement++) {

					for (int indSym = 0; indSym < m_numVertexSymbols; indSym++) {

						transCountsLeft[indSym] += valueCounts[indSym][tempIncrement - 1];

						transCountsRight[indSym] -= valueCounts[indSym][tempIncrement - 1];
					}

					double newLeft = PuArithmeticCoder.computeCompressedSize(transCountsLeft);
					double newRight = PuArithmeticCoder.computeCompressedSize(transCountsRight);

					if (newLeft + newRight < currentBestSplit) {
						contextThreshold[indCont + 1] = tempIncrement;
						currentBestSplit = newLeft + newRight;
						bestLeft = newLeft;
						sumRight = newRight;
					}
				}

				sumLeft += bestLeft;
			}

			double newSum = sumLeft + sumRight;

			// remove empty contexts
			int newNumContexts = 1;

			// A threshold survives only if it is positive and strictly below its successor, which
			// merges duplicate and empty ranges.
			for (int indThreshold = 1; indThreshold < numThresholds; indThreshold++) {

				if (contextThreshold[indThreshold] > 0
						&& contextThreshold[indThreshold] < contextThreshold[indThreshold + 1]) {

					contextThreshold[newNumContexts++] = contextThreshold[indThreshold];
				}
			}

			contextThreshold[newNumContexts] = m_numDiscreteAngles - 1;

			numContexts = newNumContexts;

			// every additional context costs the context penalty
			currentBestSum = newSum + (newNumContexts - 1) * m_contextPenalty;
		}

		m_numVertexContexts = numContexts;

		m_contextThreshold = new int[m_numVertexContexts - 1];

		// now set the thresholds to the correct discretized angle

		for (int indCont = 1; indCont < m_numVertexContexts; indCont++) {
			// Stored in angle units, i.e. the discrete index times m_discreteAngle; there are
			// m_numVertexContexts-1 of them.
			m_contextThreshold[indCont - 1] = contextThreshold[indCont] * m_discreteAngle;
		}

	}

	/**
	 * 
	 * @param focusVT
	 * @return 0 if no neighbour was closed, CLOSE_NARROW or CLOSE_WIDE otherwise
	 */
	private int closeFullNeighbour(PuFrontVertex focusVT) {

		// A front neighbour with no free edges but a face still beyond it is closed first. The
		// code names that neighbour by key: CLOSE_NARROW if it has the larger key of the two,
		// CLOSE_WIDE otherwise.
		int returnVal = 0;

		// check if next neighbour is closed
		if (getNextFace(focusVT.m_next) != -1 && focusVT.m_freeEdges > 0
						&& focusVT.m_next.m_freeEdges == 0) {

			// which neighbour is it?
			if (focusVT.m_next.m_key > focusVT.m_previous.m_key) {
				returnVal = CLOSE_NARROW;
			} else {
				returnVal = CLOSE_WIDE;
			}

			// closeFocus() adds the new face and removes the edge
			closeFocus(focusVT.m_next);

			return returnVal;
		}

		// check if the previous neighbour is closed:

		if (getNextFace(focusVT.m_previous) != -1 && focusVT.m_freeEdges > 0
				&& focusVT.m_previous.m_freeEdges == 0) {

			// this is symmetrical w.r.t. above

			if (focusVT.m_next.m_key > focusVT.m_previous.m_key) {
				returnVal = CLOSE_WIDE;
			} else {
				returnVal = CLOSE_NARROW;
			}

			closeFocus(focusVT.m_previous);

			return returnVal;
		}

		// no closed neighbours
		return returnVal;
	}

	/**
	 * 
	 * @param topFront
	 */
	private void processFocus(PuFrontVertex topFront) {

		// Symbol stream per focus. A closed neighbour gives CLOSE_NARROW or CLOSE_WIDE and the
		// focus is re-enqueued. A face that split the front or hit the boundary gives that
		// result, then the count k of faces added before it. When every free edge got a face, the
		// free-edge count is the last symbol.
		int currentAngle = topFront.getAngle();

		int checkClosedNeighbour = closeFullNeighbour(topFront);

		if (checkClosedNeighbour != 0) {

			storeOutput(currentAngle, checkClosedNeighbour);

			// re-enque this focus after neighbour has been closed
			enqueue(topFront);

			return;
		}

		int freeEdges = topFront.m_freeEdges;
		// add faces while there are free edges
		for (int k = 0; k < freeEdges; k++) {

			PuFrontVertex next = topFront.m_next;
			PuFrontVertex previous = topFront.m_previous;
			boolean isBoundary = topFront.m_bIsBoundary;

			int res;
			// A boundary focus attaches across its previous front edge. An interior focus attaches
			// across its own edge, predicting only for the face that uses its last free edge.
			if (isBoundary) {
				res = addNewFace(false, previous, false);
			} else if (k < freeEdges - 1) {
				res = addNewFace(false, topFront, false);
			} else {
				res = addNewFace(false, topFront, true);
			}

			// BOUNDARY means no face was added, so free edges stay as they were.
			if (res != BOUNDARY) {
				topFront.m_freeEdges--;

				if (isBoundary) {
					previous.m_freeEdges--;
				} else {
					next.m_freeEdges--;
				}
			}
			
			if (res != 0) {

				enqueue(topFront);

				if (res == BOUNDARY) {
					// we got the non-convex case
					storeOutput(currentAngle, BOUNDARY);
					// A boundary hit counts as 180 degrees processed at the focus and its next
					// vertex. Keys are refreshed so the queue order follows.
					currentAngle -= BND_ANGLE;

					// we still need to raise the angle on this vertex:
					increaseProcessedAngle(topFront, BND_ANGLE);
					updateKey(topFront);
					// also raise the next vertex...
					increaseProcessedAngle(topFront.m_next, BND_ANGLE);
					updateKey(topFront.m_next);
				} else {
					storeOutput(currentAngle, res);
				}

				storeOutput(currentAngle, k);

				return;

			}

		}

		// The gap can be closed by one more face only when neither the focus nor its previous
		// vertex is on the boundary.
		if (!topFront.m_bIsBoundary && !topFront.m_previous.m_bIsBoundary) {

			// closeFocus() returns whether or not it
			// successfully closed the focus; if so,
			// we remove the entry in the m_queueFront array

			if (!closeFocus(topFront)) {
				// this is the non-convex case for
				// a normal component
				storeOutput(currentAngle, BOUNDARY);
				currentAngle -= BND_ANGLE;
				
				// we still need to raise the angle on this vertex:
				increaseProcessedAngle(topFront, BND_ANGLE);
				updateKey(topFront);
				// also raise the next vertex...
				increaseProcessedAngle(topFront.m_next, BND_ANGLE);
				updateKey(topFront.m_next);
				
			} else	{
				// Cleared only after a successful close; on failure closeFocus has re-enqueued the
				// focus.
				m_queueFront[topFront.m_queueIndex] = null;
			}

		} else {
			closeBoundaryFocus(topFront);
		}

		// we close the focus and do not enque again--this is just
		// output for the decoder
		storeOutput(currentAngle, freeEdges);

	}

	/**
	 * 
	 * @param coords
	 * @param numCoords
	 */
	public static void quantizeVertices(PdVector[] coords, int numCoords) {

		// Overwrites coords in place. A resolution of -1 means max(12, floor(ln n) + 8): 14 for
		// 1000 points, 19 for 100000.
		int numBins = PsJvzConfig.getDoubleResolution();

		if (numBins == -1)
			numBins = Math.max(12, (int) Math.log(numCoords) + 8);

		int dim = coords[0].getSize();

		PdVector[] boundingBox = calculateBoundingBox(coords, numCoords);
		PdVector boxDimension = PdVector.subNew(boundingBox[1], boundingBox[0]);

		int vertexVal;

		PdVector[] quantizedVertices = new PdVector[numCoords];

		// compute error vector from quantizing coords:

		PdVector[] errorVector = new PdVector[numCoords];

		for (int i = 0; i < numCoords; i++) {

			quantizedVertices[i] = new PdVector(dim);

			for (int j = 0; j < dim; j++) {

				// Snaps to the 4095-step grid of the cubic box; in [0, 8], 3.0 becomes step 1536
				// and maps back to about 3.00073.
				vertexVal = (int) (0.5 + (coords[i].m_data[j] - boundingBox[0].m_data[j])
						* m_resolution / boxDimension.m_data[j]);

				quantizedVertices[i].m_data[j] = boundingBox[0].m_data[j]
						+ vertexVal * boxDimension.m_data[j] / m_resolution;

			}

			errorVector[i] = PdVector.subNew(coords[i], quantizedVertices[i]);

		}

		// The error vectors go through the coder and back, so each coordinate ends as its grid
		// point plus the error as it comes out of the code.
		PuArithmeticCoder codeBuilder = new PuArithmeticCoder();

		// encode and decode the error vectors to get the stored precision
		PdVector[] newCoords = codeBuilder.PdVectorDecode(codeBuilder.PdVectorEncode(errorVector, boundingBox,
				numBins, true));

		// now reconstruct coordinates with error vector output by
		// arithmetic coder
		// and quantized vertices
		for (int indCoord = 0; indCoord < numCoords; indCoord++) {

			coords[indCoord].add(quantizedVertices[indCoord],
					newCoords[indCoord]);

		}

	}

	/**
	 * @return true if there is an interior vertex of valence 2
	 */
	private boolean hasValence2Vertices() {

		m_freeEdges = PgElementSet.getVertexValence(m_geom);

		// A vertex of valence 2 lying in 2 faces is interior; on a boundary the face count is one
		// less than the valence. m_freeEdges set here is rebuilt in initCompression.
		PiVector interiorValence = new PiVector(m_numVertices);
		PiVector tempEl = null;
		int tempSize;

		for (int indEl = 0; indEl < m_numElements; indEl++) {

			tempEl = m_geom.getElement(indEl);
			tempSize = tempEl.getSize();

			for (int i = 0; i < tempSize; i++) {
				if (tempEl.m_data[i] != -1) {
					interiorValence.m_data[tempEl.m_data[i]]++;
				}
			}
		}

		// now check if these have valence two, if yes, return true
		for (int i = 0; i < m_numVertices; i++) {

			if (m_freeEdges.m_data[i] == 2 && interiorValence.m_data[i] == 2) {
				return true;
			}

		}

		return false;

	}

	/**
	 * @param fInd
	 * @param front
	 * @param vInd
	 */
	private void encodeGeometryFreelencePrediction(int fInd, PuFrontVertex front, int vInd) {

		if (front != null)
			m_parentVertex[vInd] = front.m_index;

		m_originalVertexIndex[m_vdCounter] = vInd;
		m_geom.setTagVertex(vInd, 0);

		// now blend around triangle and vertex TO BE encoded
		PiVector elem = m_geom.getElement(fInd);
		PiVector prevElem = m_geom.getElement(front.m_previous.m_incidentFaceIndex);

		// For two triangles (sizes adding to 6), the prediction in integer grid units is
		// (2·previous + 2·next of next + focus − the far corner of each triangle + 1) / 3. A
		// coordinate sum of 7 gives 2, and 8 gives 3.
		if (elem.getSize() + prevElem.getSize() == 6) {

			m_diff.blend(2, m_discreteVertex[front.m_previous.m_index], 2,
					m_discreteVertex[front.m_next.m_next.m_index]);

			m_diff.add(m_discreteVertex[front.m_index]);

			for (int indEl = 0; indEl < 3; indEl++) {

				if (!(elem.m_data[indEl] == front.m_index || elem.m_data[indEl] == front.m_next.m_next.m_index)) {
					m_diff.sub(m_discreteVertex[elem.m_data[indEl]]);
				}

			}

			for (int indPrev = 0; indPrev < 3; indPrev++) {

				if (!(prevElem.m_data[indPrev] == front.m_index || prevElem.m_data[indPrev] == front.m_previous.m_index)) {
					m_diff.sub(m_discreteVertex[prevElem.m_data[indPrev]]);
				}

			}

			// round to nearest integer
			for (int coord = 0; coord < m_dim; coord++) {

				m_diff.m_data[coord] = (m_diff.m_data[coord] + 1) / 3;

			}

		} else {

			// Otherwise the parallelogram rule is used: previous + next of next − focus.
			m_diff.add(m_discreteVertex[front.m_previous.m_index],
					m_discreteVertex[front.m_next.m_next.m_index]);

			m_diff.sub(m_discreteVertex[front.m_index]);
		}

		// What is written is the prediction minus the actual quantized position.
		m_diff.sub(m_discreteVertex[vInd]);
		outputVertexData(m_diff);

	}

	public PuJvzEncoder() {

		// only initialize here if this is not a subclass
		if (getClass() == PuJvzEncoder.class) {

			// Only an exact PuJvzEncoder runs init() here.
			init();
		}

	}

	/**
	 * Runs the compression of the current geometry.
	 */
	private void encode() {

		// Resizing must come before initCompression, which quantizes the current coordinates.
		if (m_bResizeDecimal && PsJvzConfig.getDoubleResolution() != 0) {
			resizeGeometry();
		}

		initCompression();

		// store texture that could be shuffled -> restore after compression
		PdVector[][] tmpElTextures = null;

		// Face splitting changes the element list, so element textures are cloned per element and
		// set back after the original elements are restored.
		if (m_geom.hasElementTextures()) {

			tmpElTextures = new PdVector[m_numElements][];

			for (int i = 0; i < m_numElements; i++)
				tmpElTextures[i] = m_geom.getElementTexture(i).clone();

		}

		// initialize first component:

		initComponent();

		// actual algorithm
		while (m_queue.getHeapSize() != 0) {

			// One outer pass per connected component. initComponent seeds the next unreached
			// element; when none is left the queue stays empty and encoding ends.
			while (m_queue.getHeapSize() != 0) {

				//dequeue the focus with the lowest angle:

				PuFrontVertex topFront = m_queueFront[m_queue.extractMin()];
				// An entry without a next link is an isolated vertex.
				if (topFront.m_next != null) {

					processFocus(topFront);

				} else {
					// we got an isolated vertex, just delete it from
					// the front and remove its entry from m_queueFront
					topFront.removeFromFrontLinks();
					m_queueFront[topFront.m_queueIndex] = null;
				}
			}

			initComponent();
		}

		// now look for unencoded vertices and encode position only
		for (int indVertex = 0; indVertex < m_numVertices; indVertex++) {

			// Vertices never reached, with tag 0 unset, are written as raw quantized positions.
			if (!m_geom.hasTagVertex(indVertex, 0)) {
				// this encodes the vertex and its correct index
				encodeGeometry(-1, -1, indVertex, true);

			}
		}

		// restore the original elements if faces have been split
		if (m_numElements != m_geomCode.getNumElements()) {

			// More elements than m_geomCode holds means faces were split, so elements are
			// restored from it and their neighbours rebuilt, since the input may have none.
			m_numElements = m_geomCode.getNumElements();
			m_geom.setNumElements(m_numElements);
			m_geom.setElements(m_geomCode.getElements());
			m_geom.makeNeighbour();
			m_geom.assureDimOfElements();
		}

		// set texture properly
		m_geom.setElementTextures(tmpElTextures);

		// now compress information and store result
		compressCode();
	}

	/**
	 * Places the first unprocessed element of the next component on the front.
	 */
	private void initComponent() {
		// in case there are more than one connected components

		while (m_firstElement < m_newElementIndex.length
				&& m_newElementIndex[m_firstElement] != -1) {
			// m_firstElement only moves forward, past elements that already have an encoding
			// index.
			m_firstElement++;
		}

		if (m_firstElement == m_newElementIndex.length)
			return;

		int beginIndex = m_firstElement;

		PiVector firstEl = m_geom.getElement(beginIndex);
		int firstElSize = firstEl.getSize();

		// place this face on the front
		for (int i = 0; i < firstElSize; i++) {

			m_front[firstEl.m_data[i]] = new PuFrontVertex(firstEl.m_data[i]);
			// The two seed face edges at each corner are already on the front, so free edges are
			// valence minus 2. The first corner is the root; the others take it as parent.
			m_front[firstEl.m_data[i]].m_freeEdges = m_freeEdges.m_data[firstEl.m_data[i]] - 2;
			m_front[firstEl.m_data[i]].m_incidentFaceIndex = beginIndex;

			m_queueFront[firstEl.m_data[i]] = m_front[firstEl.m_data[i]];
			// also initialize other part of array used for easy access to
			// objects in front
			m_queueFront[firstEl.m_data[i]].m_queueIndex = firstEl.m_data[i];

			// encode the initialized element with original coordinates
			encodeGeometry(-1, -1, firstEl.m_data[i], true);

			if (i == 0) {
				m_parentVertex[firstEl.m_data[i]] = -1;
			} else {
				m_parentVertex[firstEl.m_data[i]] = firstEl.m_data[0];
			}

		}

		// link the new vertices to an element cycle

		for (int indVertex = 0; indVertex < firstElSize; indVertex++) {

			// Corners are linked in face order into a closed front loop. Each angle is measured at
			// the corner between its face neighbours.
			m_front[firstEl.m_data[indVertex]].setLinked(m_front[firstEl.m_data[(indVertex + 1)
							% firstElSize]]);
			m_front[firstEl.m_data[indVertex]].setAngle(discreteAngle(
							firstEl.m_data[indVertex],
							firstEl.m_data[(indVertex + firstElSize - 1) % firstElSize],
							firstEl.m_data[(indVertex + 1) % firstElSize]));

			m_front[firstEl.m_data[indVertex]].computeKey();
			enqueue(m_front[firstEl.m_data[indVertex]]);
		}

		m_newElementIndex[beginIndex] = m_elIndexCounter;
		m_elIndexCounter++;

		// add element degree to symbol table
		outputFaceDegree(m_geom.getElement(beginIndex).getSize());

	}

	/**
	 * @return symbol counts per discrete angle
	 */
	private int[][] integrateValues() {

		// 600/1 + 1 = 601 discrete angles; larger angles are counted at 600.
		m_numDiscreteAngles = (m_maxAngle / m_discreteAngle + 1);
		// how many different discrete angles
		int valueCounts[][] = new int[m_numVertexSymbols][m_numDiscreteAngles];
		// these are the symbols

		for (int outputInd = 0; outputInd < m_numVertexOutputs; outputInd++) {

			int discAngle = m_outputAngle.m_data[outputInd] / m_discreteAngle;

			if (discAngle > m_numDiscreteAngles - 1)
				discAngle = m_numDiscreteAngles - 1;
			// Symbols -5..7 map to rows 0..12 by adding 5; values above 7 share the last row.
			if (m_outputValue.m_data[outputInd] + 5 < m_numVertexSymbols) {
				valueCounts[m_outputValue.m_data[outputInd] + 5][discAngle]++;
			} else {
				valueCounts[m_numVertexSymbols - 1][discAngle]++;
			}
		}

		return valueCounts;
	}

	/**
	 * Compresses the collected symbols and attributes into the code object.
	 */
	private void compressCode() {

		// now compress and store result
		PuArithmeticCoder codeBuilder = new PuArithmeticCoder();

		int[] newElementIndexVector = invertPermutation(m_newElementIndex);

		// now parent vertices and parent faces (via neighbours)

		int[] parentVertexInd = makeVertexParentVector(m_parentVertex,
				m_originalVertexIndex);

		int[] parentElementInd = makeElementParentVector(newElementIndexVector);

		int resolution = PsJvzConfig.getDoubleResolution();

		if (resolution == -1) {
			resolution = calculateResolution();
		}

		// The thresholds are optimized next and the symbols regrouped by them, so the symbol
		// counts written below are per context.
		m_geomCode.setDoubleResolution(resolution);

		// optimizes the context thresholds
		improveThreshold();

		// now create arrays of symbols for optimal number on contexts
		makeContextArrays();

		// store the scaling data first

		m_geomCode.setAxisResolution(m_axisResolution.m_data);

		if (m_bResizeDecimal && resolution != 0) {
			m_geomCode.setResizeFactor(m_resizeFactor);
		} else {
			m_geomCode.setResizeFactor(1.0);
		}

		m_geomCode.setNumStoredVertices(m_numVertices);
		m_geomCode.setNumStoredElements(m_numElements);
		m_geomCode.setNumContexts(m_numVertexContexts);
		m_geomCode.setContextThresholds(m_contextThreshold);
		m_geomCode.setBndBox(m_bndBox);

		m_geomCode.setVertexSymbolCode(codeBuilder.encode(m_vertexSymbols,
				m_vvCounter));
		m_geomCode.setElementSymbolCode(codeBuilder.encode(m_elementSymbols,
				m_fdCounter));
		m_geomCode.setSplitSymbolCode(codeBuilder.encode(m_splitSymbols,
				m_numSplits));
		m_geomCode.setVertexDataCode(codeBuilder.encode(m_vertexData, m_dim
				* m_vdCounter));

		if (PsJvzConfig.getStoreVertexColors() && m_geom.hasVertexColors()) {
			
			int[] parents = parentVertexInd;
			Color[] colors = m_geom.getVertexColors();
			byte[] vertexColorCode = codeBuilder.encodeColors(parents,
					m_originalVertexIndex, colors, resolution);
			m_geomCode.setVertexColorCode(vertexColorCode);
		}
		if (PsJvzConfig.getStoreElementColors() && m_geom.hasElementColors()) {
			
			int[] parents = parentElementInd;
			Color[] colors = m_geom.getElementColors();
			byte[] elementColorCode = codeBuilder.encodeColors(parents,
					newElementIndexVector, colors, resolution);
			m_geomCode.setElementColorCode(elementColorCode);
		}
		if (PsJvzConfig.getStoreElementBackColors() && m_geom.hasElementBackColors()) {
			
			int[] parents = parentElementInd;
			Color[] colors = m_geom.getElementBackColors();
			byte[] elementBackColorCode = codeBuilder.encodeColors(parents,
					newElementIndexVector, colors, resolution);
			m_geomCode.setElementBackColorCode(elementBackColorCode);
		}
		if (PsJvzConfig.getStoreVertexTextures() && m_geom.hasVertexTextures()) {
			
			int[] parents = parentVertexInd;
			PdVector[] vertexTextures = m_geom.getVertexTextures();
			byte[] vertexTextureCode = codeBuilder.encodeTextures(parents,
					m_originalVertexIndex, vertexTextures, resolution);
			m_geomCode.setVertexTextureCode(vertexTextureCode);
		}
		if (PsJvzConfig.getStoreElementTextures() && m_geom.hasElementTextures()) {	
			
			PdVector[][] elementTextures = m_geom.getElementTextures();
			int totalSize = m_geom.getNumElementIndices();
			int index = 0;
			PdVector[] flatElTextures = new PdVector[totalSize];
			// make list of textures in order of encoding
			// and encode
			for (int indEl = 0; indEl < m_numElements; indEl++) {

				// Element textures are flattened in encoding order, corner by corner.
				for (int i = 0; i < elementTextures[newElementIndexVector[indEl]].length; i++)
					flatElTextures[index++] = elementTextures[newElementIndexVector[indEl]][i];
			}

			byte[] elementTextureCode = codeBuilder.PdVectorEncode(
					flatElTextures, resolution, false);
			m_geomCode.setElementTextureCode(elementTextureCode);
		}
		if (PsJvzConfig.getStoreVertexNormals() && m_geomCode.getVertexNormals() != null) {
			
			// in 3D the difference to the recomputed normals is encoded

			if (m_dim == 3) {
				// In 3D only the difference to normals recomputed from the geometry is stored.
				PdVector[] srcNormals = PdVector.copyNew(m_geomCode.getVertexNormals(),m_numVertices);
				m_geom.makeVertexNormals();

				PdVector[] geomNormals = m_geom.getVertexNormals();
				PdVector[] newNormals = new PdVector[m_numVertices];

				// we have to calculate the difference vectors of
				// array of recomputed geometry and original
				for (int indNormal = 0; indNormal < m_numVertices; indNormal++) {

					srcNormals[indNormal].sub(geomNormals[indNormal]);

				}

				for (int indNormal = 0; indNormal < m_numVertices; indNormal++) {

					newNormals[indNormal] = srcNormals[m_originalVertexIndex[indNormal]];
				}

				byte[] vertexNormalCode = codeBuilder.PdVectorEncode(newNormals, resolution, false);
				m_geomCode.setVertexNormalCode(vertexNormalCode);
			} else {
				PdVector[] geomNormals = m_geom.getVertexNormals();
				PdVector[] newNormals = new PdVector[m_numVertices];

				for (int indNormal = 0; indNormal < m_numVertices; indNormal++) {

					newNormals[indNormal] = geomNormals[m_originalVertexIndex[indNormal]];

				}

				byte[] vertexNormalCode = codeBuilder.PdVectorEncode(newNormals, resolution, false);
				m_geomCode.setVertexNormalCode(vertexNormalCode);
			}

		}
		if (PsJvzConfig.getStoreElementNormals() && m_geomCode.getElementNormals() != null) {
			
			// in 3D the difference to the recomputed normals is encoded

			if (m_dim == 3) {
				PdVector[] srcNormals = PdVector.copyNew(m_geomCode.getElementNormals(),m_numElements);
				m_geom.makeElementNormals();

				PdVector[] geomNormals = m_geom.getElementNormals();
				PdVector[] newNormals = new PdVector[m_numElements];

				// we have to calculate the difference vectors of
				// array of recomputed geometry and original
				for (int indNormal = 0; indNormal < m_numElements; indNormal++) {

					srcNormals[indNormal].sub(geomNormals[indNormal]);
					// Element normals are scattered to their encoding positions; vertex normals
					// are gathered through m_originalVertexIndex.
					newNormals[m_newElementIndex[indNormal]] = srcNormals[indNormal];
				}

				byte[] elementNormalCode = codeBuilder.PdVectorEncode(newNormals, resolution, false);
				m_geomCode.setElementNormalCode(elementNormalCode);

			} else {
				PdVector[] geomNormals = m_geom.getElementNormals();
				PdVector[] newNormals = new PdVector[m_numElements];

				for (int indNormal = 0; indNormal < m_numElements; indNormal++) {

					newNormals[m_newElementIndex[indNormal]] = geomNormals[indNormal];

				}

				byte[] elementNormalCode = codeBuilder.PdVectorEncode(newNormals, resolution, false);
				m_geomCode.setElementNormalCode(elementNormalCode);

			}

		}

		// Any resolution other than 12 bits also stores each vertex's offset from its
		// reconstructed grid position, in encoding order.
		if (resolution != m_resolutionBits) {

			PdVector[] discrErrorVector = new PdVector[m_numVertices];

			// compute discretization error (needs vertices in encoding order)
			for (int indVertex = 0; indVertex < m_numVertices; indVertex++) {

				PdVector predicted = computeVertexPosition(m_discreteVertex[m_originalVertexIndex[indVertex]]);
				discrErrorVector[indVertex] = m_geom.getVertex(m_originalVertexIndex[indVertex]);
				discrErrorVector[indVertex].sub(predicted);
			}

			byte[] discrErrorCode = codeBuilder.PdVectorEncode(discrErrorVector, resolution, false);
			m_geomCode.setDiscrErrorCode(discrErrorCode);

		}

		if(PsJvzConfig.getStoreVertexVF() || PsJvzConfig.getStoreElementVF()) { 
			
			// Vector fields are counted first because the count is stored before the fields.
			int numSelectedVFs = 0;
			int counter;
			int numVectorFields = m_geom.getNumVectorFields();

			// count up all vector fields that should be stored according
			// to selected data type and according to option
			for (int indVF = 0; indVF < numVectorFields; indVF++) {

				if (PsJvzConfig.getStoreElementVF() && m_geomCode.isVectorElementBased(indVF)
						|| PsJvzConfig.getStoreVertexVF() && !m_geomCode.isVectorElementBased(indVF))
					numSelectedVFs++;
			}

			m_geomCode.setNumStoredVectorFields(numSelectedVFs);

			// now go through vector fields and compress the ones that have the
			// required attributes
			counter = 0;
			for (int indVF = 0; indVF < numVectorFields; indVF++) {

				if (PsJvzConfig.getStoreElementVF() && m_geomCode.isVectorElementBased(indVF)
						|| PsJvzConfig.getStoreVertexVF() && !m_geomCode.isVectorElementBased(indVF)) {

					byte[] vectorFieldCode = codeBuilder.PdVectorEncode(
							m_geom.getVectorField(indVF).getVectors(), resolution, true);
					
					m_geomCode.copyVectorFieldAttributes(counter, m_geom.getVectorField(indVF));
					
					m_geomCode.setVectorFieldCode(counter, vectorFieldCode);
					counter++;
				}
			}
		}

		if (PsJvzConfig.getStoreVertexIndices()) {

			m_geomCode.setVertexIndexCode(codeBuilder.encodePermutation(
					m_originalVertexIndex, m_numVertices));

		}

		if (PsJvzConfig.getStoreElementIndices()) {

			m_geomCode.setElementIndexCode(codeBuilder
					.encodePermutation(newElementIndexVector, m_numElements));

		}

		if (PsJvzConfig.getStoreLocalIndex()) {

			int[] newVertexIndex = invertPermutation(m_originalVertexIndex);

			int[] localIndexVector = new int[m_numElements];
			PiVector el = null;

			for (int indEl = 0; indEl < newElementIndexVector.length; indEl++) {

				el = m_geom.getElement(newElementIndexVector[indEl]);

				localIndexVector[indEl] = 0;
				// The local index is the corner of each element whose vertex was encoded first;
				// corners 7, 2, 9 at encoding positions 5, 1, 3 give 1.
				int minIndex = newVertexIndex[el.m_data[0]];

				for (int indVertex = 1; indVertex < el.getSize(); indVertex++) {

					if (newVertexIndex[el.m_data[indVertex]] < minIndex) {

						localIndexVector[indEl] = indVertex;
						minIndex = newVertexIndex[el.m_data[indVertex]];
					}
				}
			}

			m_geomCode.setLocalIndexCode(codeBuilder.encode(localIndexVector,
					localIndexVector.length));

		}

	}

	/**
	 * Finds the power of ten scaling with the smallest code and applies it.
	 */
	private void resizeGeometry() {

		PuArithmeticCoder codeBuilder = new PuArithmeticCoder();

		int tempSizeVal;

		// Tries factors 1, 10, ..., 10^9 on a copy of at most the first 500 vertices and keeps the
		// one giving the shortest code. The strict < keeps the smaller factor on a tie. All
		// vertices are then scaled in place, and compressCode stores the factor.
		int currentMinSize = Integer.MAX_VALUE;
		double rescaleFactor = 1;

		PdVector[] vertices, geomVertices = null;

		// test only the first 500 vertices
		int minTest = Math.min(m_numVertices, 500);

		vertices = m_geom.getVertices();
		geomVertices = PdVector.copyNew(vertices,minTest);

		int iterInd = 0;
		
		do { // the original vertex coordinates are not changed here

			tempSizeVal = 0;

			// The copy is refreshed each round so that factors do not accumulate.
			for (int i = 0; i < minTest; i++) {
				geomVertices[i].copy(vertices[i]);
			}

			if (iterInd != 0)
				for (int indVec = 0; indVec < geomVertices.length; indVec++) {
					geomVertices[indVec].multScalar(rescaleFactor);
				}

			byte[] vertexCode = codeBuilder.PdVectorEncode(
					geomVertices, PsJvzConfig.getDoubleResolution(), false);

			if (vertexCode == null) {
				tempSizeVal = Integer.MAX_VALUE;
			} else {
				tempSizeVal = vertexCode.length;
			}

			// now test if actual size is smaller than the best size
			if (tempSizeVal < currentMinSize) {

				currentMinSize = vertexCode.length;
				m_resizeFactor = rescaleFactor;
			}

			rescaleFactor *= 10;

		} while (++iterInd < 10);

		// now actually resize the full geometry
		vertices = m_geom.getVertices();
		for (int j = 0; j < m_numVertices; j++) {

			vertices[j].multScalar(m_resizeFactor);
		}

	}

	/**
	 * @param vertexInQueue
	 * @param vertexToFind
	 * @return number of queued vertices closer to vertexInQueue than vertexToFind
	 */
	private int distanceQueueIndex(PuFrontVertex vertexInQueue, PuFrontVertex vertexToFind) {

		// The split symbol is the rank of vertexToFind among all queued front vertices, sorted by
		// squared grid distance to vertexInQueue; 0 means nearest. vertexToFind must be queued,
		// since the loop only ends on it.
		int indQ = 0;

		int tmpSize = m_queue.getHeapSize();
		int[] elements = m_queue.getElements();

		PuPriorityQueue tmpQueue = new PuPriorityQueue(m_maxNumVertices);

		// place all the elements in a new queue with key = distance
		// and extract minimum until you get the vertex to find

		for (int indEl = 0; indEl < tmpSize; indEl++) {

			tmpQueue.enqueue(elements[indEl],
					m_discreteVertex[m_queueFront[elements[indEl]].m_index]
							.sqrDist(m_discreteVertex[vertexInQueue.m_index]));
		}

		while (tmpQueue.extractMin() != vertexToFind.m_queueIndex) {

			indQ++;
		}

		return indQ;
	}

	/**
	 * @param faceIndex
	 * @param focusVertex
	 * @param upTree
	 * @return true if the face was split
	 */
	private boolean checkForInteriorSplits(int faceIndex, PuFrontVertex focusVertex,
			boolean upTree) {

		// check if vertices of the face that are not adjacent to the focus
		// are already on the front, in that case split the face

		boolean isSplit = false;

		// For polygons, if a corner not adjacent to the focus is already on the front, the face is
		// cut along a diagonal to that corner before it is placed. Returns whether a cut was made.
		PiVector upTreeFace = m_geom.getElement(faceIndex);

		int startInd = upTreeFace.getIndexOf(focusVertex.m_index);

		int degree = upTreeFace.getSize();

		// direction of the face in relation to the front
		boolean orientedForward = true;

		// The scan direction follows whether the corner after the focus is its next front vertex.
		if (upTreeFace.m_data[(startInd + 1) % degree] != focusVertex.m_next.m_index) {
			orientedForward = false;
		}

		if (orientedForward) {

			// Not upTree: the first front corner found from corner 2 onward is cut off with a
			// diagonal from the focus.
			if (!upTree) {

				for (int indUpFace = 2; indUpFace < degree - 1; indUpFace++) {

					if (m_front[upTreeFace.m_data[(startInd + indUpFace) % degree]] != null) {

						splitFace(faceIndex, startInd, (startInd + indUpFace) % degree);

						return true;
					}
				}

				return isSplit;
			}

			// upTree: if the corner two after the focus is on the front, the triangle formed by
			// the focus and its two face neighbours is cut off. Otherwise the first front corner
			// from 3 on is joined to the corner before the focus.
			if (m_front[upTreeFace.m_data[(startInd + 2) % degree]] == null) {

				for (int indEdge = 3; indEdge < degree - 2; indEdge++) {

					if (m_front[upTreeFace.m_data[(startInd + indEdge) % degree]] != null) {

						splitFace(faceIndex, (startInd + degree - 1) % degree,
								(startInd + indEdge) % degree);

						isSplit = true;
						break;
					}
				}

			} else {

				splitFace(faceIndex, (startInd + 1) % degree, (startInd + degree - 1) % degree);
				isSplit = true;
			}

			if (!isSplit && m_front[upTreeFace.m_data[(startInd + degree - 2) % degree]] != null) {

				splitFace(faceIndex, (startInd + 1) % degree, (startInd + degree - 1) % degree);
				isSplit = true;
			}

		} else {

			if (!upTree) {

				for (int indUpFace = degree - 2; indUpFace > 1; indUpFace--) {

					if (m_front[upTreeFace.m_data[(startInd + indUpFace) % degree]] != null) {

						splitFace(faceIndex, startInd, (startInd + indUpFace) % degree);

						return true;
					}
				}

				return isSplit;
			}

			if (m_front[upTreeFace.m_data[(startInd + degree - 2) % degree]] == null) {

				for (int indEdge = degree - 3; indEdge > 2; indEdge--) {

					if (m_front[upTreeFace.m_data[(startInd + indEdge) % degree]] != null) {

						splitFace(faceIndex, (startInd + 1) % degree,
								(startInd + indEdge) % degree);

						isSplit = true;
						break;
					}
				}

			} else {

				splitFace(faceIndex, (startInd + 1) % degree, (startInd + degree - 1) % degree);
				isSplit = true;
			}

			if (!isSplit && m_front[upTreeFace.m_data[(startInd + 2) % degree]] != null) {

				splitFace(faceIndex, (startInd + 1) % degree, (startInd + degree - 1) % degree);
				isSplit = true;
			}
		}

		return isSplit;
	}

	private int calculateResolution() {
		// Example: 1000 vertices give max(12, 6 + 8) = 14.
		return Math.max(12, (int) Math.log(m_numVertices) + 8);
	}

	// reinitialise everything
	private void initCompression() {

		// stores bounding box for output
		m_bndBox = calculateBoundingBox(m_geom.getVertices(),
				m_numVertices);

		// same resolution for each axis
		m_axisResolution = new PiVector(m_dim);
		m_axisResolution.setConstant(m_resolution);

		// compute the bounding box dimension for quantization
		m_boxSize = PdVector.subNew(m_bndBox[1], m_bndBox[0]);

		m_discreteVertex = new PiVector[m_numVertices];
		for (int i = 0; i < m_numVertices; i++) {
			m_discreteVertex[i] = new PiVector(m_dim);
		}

		// clear all reached tags
		for (int vInd = 0; vInd < m_numVertices; vInd++) {
			m_geom.clearTagVertex(vInd, 0);
		}

		m_numVertexContexts = 1;

		m_contextThreshold = new int[0];

		m_front = new PuFrontVertex[m_numVertices];

		// Slots 0..n-1 hold first instances by vertex index; higher slots hold split instances.
		m_queueFront = new PuFrontVertex[2 * m_numVertices];

		// estimated maximal number of splits
		m_maxNumSplits = (int) (0.2 * m_numVertices + 100);

		m_maxNumVertices = m_numVertices + m_maxNumSplits;

		m_arrayIncrement = m_numVertices / 10 + 1;

		m_outputAngle = new PiVector(m_maxNumVertices);
		m_outputValue = new PiVector(m_maxNumVertices);
		m_numVertexOutputs = 0;

		// split counter
		m_numSplits = 0;

		m_queue = new PuPriorityQueue(m_maxNumVertices);

		// getNextFace reads neighbours, so they must exist.
		if (m_geom.getNeighbours() == null) {
			m_geom.makeNeighbour();
		}

		m_freeEdges = PgElementSet.getVertexValence(m_geom);

		// contains one symbol array for each vertex context
		m_vertexSymbols = new int[m_numVertexContexts][m_maxNumVertices];

		// contains the element degrees
		m_elementSymbols = new int[m_numElements];

		// contains split numbers
		m_splitSymbols = new int[m_maxNumSplits];

		// counters
		m_vvCounter = new int[m_numVertexContexts];

		m_vertexData = new int[m_numVertices * m_dim];

		m_originalVertexIndex = new int[m_numVertices];
		m_parentVertex = new int[m_numVertices];

		m_newElementIndex = new int[m_numElements];
		for (int indEl = 0; indEl < m_numElements; indEl++) {
			m_newElementIndex[indEl] = -1;
		}

		m_fdCounter = 0;
		m_vdCounter = 0;
		m_elIndexCounter = 0;

		if (m_dim != 3) {

			m_position.setSize(m_dim);
			m_vector1.setSize(m_dim);
			m_vector2.setSize(m_dim);
			m_prediction.setSize(m_dim);

			m_diff.setSize(m_dim);
		}

		for (int indVertex = 0; indVertex < m_numVertices; indVertex++) {

			// now discretize vertex and store in array for face placement and next
			// prediction
			PdVector temp = m_geom.getVertex(indVertex);

			for (int indCoord = 0; indCoord < m_dim; indCoord++) {

				// Each coordinate maps to 0..4095 in the cubic box; 2.0 in [0, 8] becomes 1024.
				m_discreteVertex[indVertex].m_data[indCoord] = (int) (0.5 + ((temp.m_data[indCoord] - m_bndBox[0].m_data[indCoord])
						* m_axisResolution.m_data[indCoord] / m_boxSize.m_data[indCoord]));
			}
		}

	}

	/**
	 * @param upTree
	 * @param frontVertex
	 * @param predict
	 * @return 0, SPLIT or UNORIENTED_SPLIT if a split occurred, BOUNDARY if there is no next face
	 */
	private int addNewFace(boolean upTree, PuFrontVertex frontVertex, boolean predict) {

		// Result codes: 0 for a plain face, SPLIT for a split with consistent orientation,
		// UNORIENTED_SPLIT for a split that needed the front flipped, BOUNDARY for no face, in
		// which case the vertex is marked boundary.
		int faceIndex;

		// get the front element for current starting vertex
		faceIndex = getNextFace(frontVertex);

		PiVector nextFace = null;
		int degree;

		if (faceIndex == -1) {

			// no next face, the focus lies on the boundary
			frontVertex.m_bIsBoundary = true;

			return BOUNDARY;
		}

		nextFace = m_geom.getElement(faceIndex);
		degree = nextFace.getSize();

		// predict only for triangles that have a neighbour across the next edge
		if(degree > 3 || m_geom.getNeighbour(faceIndex).m_data[nextFace.getIndexOf(frontVertex.m_next.m_index)] == -1)	{
			predict = false;
		}

		boolean isSplit = false;

		// store the new element index only the first time
		if (faceIndex < m_newElementIndex.length && m_newElementIndex[faceIndex] < 0) {
			m_newElementIndex[faceIndex] = m_elIndexCounter;
			m_elIndexCounter++;
		}

		if (degree > 3) {

			isSplit = checkForInteriorSplits(faceIndex, frontVertex, upTree);

			// A split changes the face stored at faceIndex, so the next face is looked up again.
			if (isSplit) {
				faceIndex = getNextFace(frontVertex);
				nextFace = m_geom.getElement(faceIndex);
				degree = nextFace.getSize();
			}
		}

		// Positions are predicted from the face the focus touched before this one. Its index and
		// orientation must be read before m_incidentFaceIndex is overwritten below.
		int currentFaceIndex = frontVertex.m_incidentFaceIndex;

		PiVector currentFace = m_geom.getElement(currentFaceIndex);

		int currentVertexIndex = currentFace.getIndexOf(frontVertex.m_index);
		int currentFaceDegree = currentFace.getSize();

		boolean faceIsOriented = true;
		if (currentFace.m_data[(currentVertexIndex + 1) % currentFaceDegree] != frontVertex.m_next.m_index) {
			faceIsOriented = false;
		}

		// set the face for start vertex
		frontVertex.m_incidentFaceIndex = faceIndex;
		boolean isNewSplit = false;

		PuFrontVertex lastInsertedVertex = frontVertex.m_previous;

		// A face of degree d adds d-2 corners beyond the front edge. In upTree mode it also
		// reaches the previous vertex, so there is one fewer.
		int checkForInsertedVertex = degree - 2;

		// now index is relative to the new face
		int startIndex = nextFace.getIndexOf(frontVertex.m_index);

		boolean reversed = true;
		if (nextFace.m_data[(startIndex + 1) % degree] == frontVertex.m_next.m_index) {
			reversed = false;
		}

		boolean oriented = true;

		if (upTree) {
			checkForInsertedVertex--;
			lastInsertedVertex.m_incidentFaceIndex = faceIndex;
		}

		PuFrontVertex splitVertex = null;

		for (int vertexInd = 0; vertexInd < checkForInsertedVertex; vertexInd++) {

			int newVertexInd;

			// Corners are visited in front order starting two after the focus, whichever way the
			// face is oriented.
			if (reversed) {
				newVertexInd = nextFace.m_data[(startIndex + degree - 2 - vertexInd) % degree];
			} else {
				newVertexInd = nextFace.m_data[(startIndex + 2 + vertexInd) % degree];
			}

			if (m_front[newVertexInd] == null) {

				if (upTree) {
					m_front[newVertexInd] = lastInsertedVertex.insertNewVertex(newVertexInd);
				} else {
					m_front[newVertexInd] = frontVertex.insertNewVertex(newVertexInd);
				}

				// The two face edges at a new corner are already on the front, hence valence minus
				// 2. For first instances the queue index equals the vertex index.
				m_front[newVertexInd].m_freeEdges = m_freeEdges.m_data[newVertexInd] - 2;
				m_front[newVertexInd].m_queueIndex = newVertexInd;

				m_queueFront[newVertexInd] = m_front[newVertexInd];

				if (predict) {
					encodeGeometryFreelencePrediction(currentFaceIndex, frontVertex, newVertexInd);
				} else {
					encodeGeometry(currentFaceIndex, frontVertex.m_index, newVertexInd,
							faceIsOriented);
				}

				m_front[newVertexInd].m_incidentFaceIndex = faceIndex;

			} else {

				// vertex is already on the front -> split
				isNewSplit = true;

				PuFrontVertex tempVertex;
				int subdivIndex;

				if (upTree) {

					tempVertex = findSplitVertexInstance(lastInsertedVertex.m_index, newVertexInd);
					subdivIndex = distanceQueueIndex(lastInsertedVertex, tempVertex);

					// Split instances take queue slots from m_numVertices upward; m_queueFront has
					// 2*m_numVertices slots.
					int queueIndex = m_numVertices + m_numSplits;
					m_numSplits++;

					splitVertex = lastInsertedVertex.insertSplitVertex(tempVertex);
					m_queueFront[queueIndex] = splitVertex;
					splitVertex.m_queueIndex = queueIndex;

				} else {

					tempVertex = findSplitVertexInstance(frontVertex.m_index, newVertexInd);
					subdivIndex = distanceQueueIndex(frontVertex, tempVertex);

					int queueIndex = m_numVertices + m_numSplits;
					m_numSplits++;

					splitVertex = frontVertex.insertSplitVertex(tempVertex);
					m_queueFront[queueIndex] = splitVertex;
					splitVertex.m_queueIndex = queueIndex;
				}

				splitVertex.m_incidentFaceIndex = tempVertex.m_incidentFaceIndex;
				tempVertex.m_incidentFaceIndex = faceIndex;

				// The boundary flag moves to the new split instance.
				if (tempVertex.m_bIsBoundary) {
					tempVertex.m_bIsBoundary = false;
					splitVertex.m_bIsBoundary = true;
				}

				oriented = splitIsOriented(tempVertex, splitVertex);

				if (!oriented) {
					tempVertex.flipFront(splitVertex);
				}

				PiVector vertexStar = getLink(tempVertex.m_index);

				int vertexValence = vertexStar.getSize();
				PiVector incFace = null;
				int incFaceSize;
				int incFaceStart;

				int previousNeighbourDiff;
				int nextNeighbour;

				incFace = m_geom.getElement(tempVertex.m_incidentFaceIndex);
				incFaceSize = incFace.getSize();
				incFaceStart = incFace.getIndexOf(tempVertex.m_index);

				if (tempVertex.m_next.m_index == incFace.m_data[(incFaceStart + 1) % incFaceSize]) {

					nextNeighbour = incFace.m_data[(incFaceStart + incFaceSize - 1) % incFaceSize];

				} else {

					nextNeighbour = incFace.m_data[(incFaceStart + 1) % incFaceSize];

				}

				if (vertexStar.m_data[(vertexStar.getIndexOf(tempVertex.m_next.m_index) + 1)
						% vertexValence] == nextNeighbour) {

					// tempVertex keeps the free edges lying between its two front neighbours on
					// the link. The split instance loses those plus the two front edges of the new
					// face.
					previousNeighbourDiff = (vertexValence + vertexStar.getIndexOf(tempVertex.m_next.m_index)
							- vertexStar.getIndexOf(tempVertex.m_previous.m_index) - 1)
							% vertexValence;

				} else {

					previousNeighbourDiff = (vertexValence + vertexStar.getIndexOf(tempVertex.m_previous.m_index)
							- vertexStar.getIndexOf(tempVertex.m_next.m_index) - 1)
							% vertexValence;

				}

				// distribute the free edges between both split instances
				tempVertex.m_freeEdges = previousNeighbourDiff;
				splitVertex.m_freeEdges -= previousNeighbourDiff + 2;

				outputSplitCode(subdivIndex);
			}
		}

		if (isNewSplit) {
			checkForInsertedVertex--;
		}

		// Every corner of the new face gets its corner angle added before keys are updated.
		if (reversed) {
			for (int vertexInd = 0; vertexInd < degree; vertexInd++) {
				increaseProcessedAngle(
								m_front[nextFace.m_data[(startIndex + vertexInd) % degree]],
								discreteAngle(nextFace.m_data[(startIndex + vertexInd) % degree],
												nextFace.m_data[(startIndex + vertexInd + degree - 1)
														% degree],
												nextFace.m_data[(startIndex + vertexInd + 1) % degree]));

			}
		} else {
			for (int vertexInd = 0; vertexInd < degree; vertexInd++) {
				increaseProcessedAngle(
						m_front[nextFace.m_data[(startIndex + degree - vertexInd) % degree]],
						discreteAngle(nextFace.m_data[(startIndex + degree - vertexInd) % degree],
										nextFace.m_data[(startIndex + degree - vertexInd - 1)
														% degree],
										nextFace.m_data[(startIndex + degree - vertexInd + 1)
										% degree]));

			}
		}

		// enqueue
		if (reversed) {
			for (int vertexInd = 0; vertexInd < checkForInsertedVertex; vertexInd++) {
				enqueue(m_front[nextFace.m_data[(startIndex + degree - 2 - vertexInd) % degree]]);

			}

		} else {
			for (int vertexInd = 0; vertexInd < checkForInsertedVertex; vertexInd++) {
				enqueue(m_front[nextFace.m_data[(startIndex + 2 + vertexInd) % degree]]);
			}

		}

		if (splitVertex != null)
			enqueue(splitVertex);

		// loop through front elements and update key values
		if (reversed) {

			for (int vertexInd = 0; vertexInd < degree; vertexInd++) {

				updateKey(m_front[nextFace.m_data[(vertexInd + startIndex) % degree]]);

			}

		} else {

			for (int vertexInd = 0; vertexInd < degree; vertexInd++) {

				updateKey(m_front[nextFace.m_data[(startIndex + degree - vertexInd) % degree]]);
			}

		}

		// A negative degree marks a face that was split before it was placed.
		if (isSplit) {
			outputFaceDegree(-degree);
		} else {
			outputFaceDegree(degree);
		}

		if (isNewSplit) {
			if (oriented)
				return SPLIT;
			return UNORIENTED_SPLIT;
		}

		return 0;

	}

	/**
	 * @param tip
	 * @return index of the next face or -1
	 */
	private int getNextFace(PuFrontVertex tip) {

		// Returns the face across the front edge (tip, tip.next). If the face runs from tip toward
		// tip.next, that is neighbour entry start-1; otherwise it is entry start-2. -1 marks a
		// boundary edge.
		PiVector currentFace = m_geom.getElement(tip.m_incidentFaceIndex);

		int startIndex = currentFace.getIndexOf(tip.m_index);
		int currentFaceDegree = currentFace.getSize();

		if (currentFace.m_data[(startIndex + 1) % currentFaceDegree] == tip.m_next.m_index) {
			return m_geom.getNeighbour(tip.m_incidentFaceIndex).m_data[(startIndex - 1 + currentFaceDegree)
					% currentFaceDegree];
		} else {
			return m_geom.getNeighbour(tip.m_incidentFaceIndex).m_data[(startIndex - 2 + currentFaceDegree)
					% currentFaceDegree];
		}

	}

	public void init() {
		// The config field is static, so one default is created and shared by all encoders.
		super.init();
		if (m_jvzConfig == null) {
			m_jvzConfig = new PsJvzConfig();
		}
	}

	/**
	 * @param su
	 * @param sp
	 * @return false if the split vertex has unoriented neighbours
	 */
	private boolean splitIsOriented(PuFrontVertex su, PuFrontVertex sp) {

		// Scans the link of su starting after su.next and requires su.previous, sp.previous and
		// sp.next to appear in an order consistent with one orientation for both instances. Any
		// other order returns false.
		int previousCheck = 0;
		int splitPreviousCheck = 0;
		int splitNextCheck = 0;

		PiVector vertexStar = getLink(su.m_index);

		int vertexValence = vertexStar.getSize();

		int startIndex = vertexStar.getIndexOf(su.m_next.m_index);

		for (int z = 1; z < vertexValence; z++) {

			if (vertexStar.m_data[(startIndex + z) % vertexValence] == su.m_previous.m_index) {

				if (splitPreviousCheck != splitNextCheck) {

					// split vertex has unoriented previous and next neighbours!
					return false;

				} else {
					previousCheck = 1;
				}
			}

			if (vertexStar.m_data[(startIndex + z) % vertexValence] == sp.m_previous.m_index) {

				if (splitNextCheck != previousCheck) {

					// split vertex has unoriented previous and next neighbours!
					return false;

				} else {
					splitPreviousCheck = 1;
				}
			}
			if (vertexStar.m_data[(startIndex + z) % vertexValence] == sp.m_next.m_index) {

				if (splitPreviousCheck == previousCheck) {

					// split vertex has unoriented previous and next neighbours!
					return false;

				} else {
					splitNextCheck = 1;
				}
			}
		}
		return true;

	}

	/**
	 * @param value
	 */
	private void outputFaceDegree(int value) {

		if (m_elementSymbols.length == m_fdCounter) {

			int tempArray[] = new int[m_fdCounter + m_arrayIncrement];
			System.arraycopy(m_elementSymbols, 0, tempArray, 0, m_fdCounter);
			m_elementSymbols = tempArray;
		}

		m_elementSymbols[m_fdCounter] = value;
		m_fdCounter++;

	}

	/**
	 * 
	 * @param centerVertex
	 * @return neighbourhood link of the vertex
	 */
	private PiVector getLink(int centerVertex) {

		m_vs.makeVertexStar(m_geom, centerVertex, m_front[centerVertex].m_incidentFaceIndex);
		return m_vs.getLink();
	}

	/**
	 * @param neighbour
	 * @param centerVertex
	 * @return front instance of centerVertex whose range contains neighbour
	 */
	private PuFrontVertex findSplitVertexInstance(int neighbour, int centerVertex) {

		// neighbour is the neighbour which we want to connect to, therefore we
		// need to find the instance of the center vertex on the front
		PiVector vertexStar = getLink(centerVertex);

		// Walks the split chain of centerVertex and returns the first instance whose range on the
		// link, between its two front neighbours, contains neighbour. The loop has no other exit,
		// so some instance must contain it.
		PuFrontVertex returnInstance = m_front[centerVertex];

		int vertexValence = vertexStar.getSize();
		int startIndex;
		int endVertex;
		int tempVal;

		int checkIndex;

		boolean found;

		while (true) {

			if (returnInstance.m_next != null) {

				PiVector incFace = m_geom.getElement(returnInstance.m_incidentFaceIndex);
				tempVal = incFace.getIndexOf(centerVertex);
				int incFaceSize = incFace.getSize();

				// checkIndex is the face corner beside the center that is not its front next.
				// Whether next follows it on the link fixes the scan direction.
				checkIndex = incFace.m_data[(tempVal + incFaceSize - 1) % incFaceSize];
				if (checkIndex == returnInstance.m_next.m_index) {
					// get second neighbour
					checkIndex = incFace.m_data[(tempVal + 1) % incFaceSize];
				}

				// correct direction check
				if (vertexStar.getIndexOf(returnInstance.m_next.m_index) == (vertexStar.getIndexOf(checkIndex) + 1)
								% vertexValence) {

					startIndex = vertexStar.getIndexOf(returnInstance.m_next.m_index);
					endVertex = returnInstance.m_previous.m_index;
				} else {

					startIndex = vertexStar.getIndexOf(returnInstance.m_previous.m_index);
					endVertex = returnInstance.m_next.m_index;
				}

				found = false;
				// try to find the neighbour for this split vertex
				for (int i = 0; i < vertexValence; i++) {

					if (vertexStar.m_data[(startIndex + i) % vertexValence] == neighbour) {

						found = true;
						break;
					}

					if (vertexStar.m_data[(startIndex + i) % vertexValence] == endVertex) {

						// neighbour could not be found before end
						break;
					}

				}

				if (found) {
					return returnInstance;
				}
			}

			returnInstance = returnInstance.m_split;

		}
	}

}
