/*
 * Builds meshes of type 33 by hand, encodes them with PuJvzEncoder and checks that PuJvzDecoder
 * returns the same elements in the same order and the vertices within a tolerance. roundTrip
 * clears every geometry array of a copied code before decoding, so the decoder can only use the
 * code arrays. The meshes cover a closed octahedron, flat and toroidal triangle grids, quads,
 * pentagons and several components. Other tests check attributes, front splits on a torus, input
 * the encoder rejects with null, a count the decoder rejects, and quantizeVertices.
 */
package dev.compress;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import jv.geom.PgVectorField;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

class PuJvzRoundTripTest {

	/**
	 * The vertex dimension comes from the first row, so v must not be empty; each row is cloned,
	 * so the mesh does not share the caller's arrays.
	 */
	static PgJvxSrc mesh(double[][] v, int[][] e) {
		PgJvxSrc g = new PgJvxSrc();
		g.setType(33);
		g.setDimOfVertices(v[0].length);
		g.setNumVertices(v.length);
		for (int i = 0; i < v.length; i++)
			g.getVertex(i).m_data = v[i].clone();
		PiVector[] el = new PiVector[e.length];
		for (int i = 0; i < e.length; i++)
			el[i] = new PiVector(e[i]);
		g.setElements(el);
		return g;
	}

	static PgJvxSrc octahedron() {
		// Four triangles around vertex 4 at +z and four around vertex 5 at -z; each of the twelve
		// edges is used once in each direction, so the surface is closed and consistently
		// oriented.
		return mesh(new double[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}},
			new int[][] {{0, 2, 4}, {2, 1, 4}, {1, 3, 4}, {3, 0, 4}, {2, 0, 5}, {1, 2, 5}, {3, 1, 5}, {0, 3, 5}});
	}

	/** Vertex (i, j) of an nu x nv grid is i*nv+j; closed directions wrap around a torus. */
	static PgJvxSrc triangleGrid(int nu, int nv, boolean torus) {
		double[][] v = new double[nu * nv][];
		for (int i = 0; i < nu; i++)
			for (int j = 0; j < nv; j++) {
				double a = 2 * Math.PI * i / nu, b = 2 * Math.PI * j / nv;
				// On the torus, a runs around the centre circle of radius 3 and b around the tube
				// of radius 1; the flat grid uses i and j as x and y, with a small sine term in z.
				v[i * nv + j] = torus ? new double[] {(3 + Math.cos(b)) * Math.cos(a), (3 + Math.cos(b)) * Math.sin(a), Math.sin(b)}
					: new double[] {i, j, 0.1 * Math.sin(i + 2 * j)};
			}
		ArrayList<int[]> e = new ArrayList<>();
		// The flat grid has (nu-1)(nv-1) cells and the torus nu*nv, because % wraps the last row
		// and column back to the first; for example, 15 x 12 flat gives 14 * 11 * 2 = 308
		// triangles.
		for (int i = 0; i < (torus ? nu : nu - 1); i++)
			for (int j = 0; j < (torus ? nv : nv - 1); j++) {
				// a, b, c, d go round the cell (i, j), (i+1, j), (i+1, j+1), (i, j+1), and both
				// triangles contain the diagonal a-c.
				int a = i * nv + j, b = (i + 1) % nu * nv + j, c = (i + 1) % nu * nv + (j + 1) % nv, d = i * nv + (j + 1) % nv;
				e.add(new int[] {a, b, c});
				e.add(new int[] {a, c, d});
			}
		return mesh(v, e.toArray(new int[0][]));
	}

	/** Pentagons around the directions of the icosahedron vertices, counterclockwise from outside. */
	static PgJvxSrc dodecahedron() {
		// p is the golden ratio and q = 1/p. The vertices are the 8 points (±1, ±1, ±1) and 12
		// points built from 0, ±q and ±p; each of the 12 normals has the form (0, ±p, ±1) or a
		// cyclic shift of it.
		double p = (1 + Math.sqrt(5)) / 2, q = 1 / p;
		ArrayList<double[]> v = new ArrayList<>();
		ArrayList<double[]> normals = new ArrayList<>();
		for (int a = -1; a <= 1; a += 2)
			for (int b = -1; b <= 1; b += 2) {
				for (int c = -1; c <= 1; c += 2)
					v.add(new double[] {a, b, c});
				v.add(new double[] {0, a * q, b * p});
				v.add(new double[] {a * q, b * p, 0});
				v.add(new double[] {a * p, 0, b * q});
				normals.add(new double[] {0, a * p, b});
				normals.add(new double[] {a * p, b, 0});
				normals.add(new double[] {b, 0, a * p});
			}
		int[][] faces = new int[12][];
		for (int f = 0; f < 12; f++) {
			// A vertex lies on face f when its dot product with the normal exceeds 2; for the
			// normal (0, p, 1), the point (1, 1, 1) gives p + 1 ≈ 2.618, while (1, -1, 1) gives 1
			// - p < 0.
			PdVector n = new PdVector(normals.get(f)[0], normals.get(f)[1], normals.get(f)[2]);
			ArrayList<Integer> face = new ArrayList<>();
			for (int i = 0; i < 20; i++)
				if (dot(v.get(i), n) > 2)
					face.add(i);
			// u comes from the first corner via orthogonalPart with n, and w = n × u; sorting by
			// atan2 of each corner's components along w and u orders the corners by angle around
			// n.
			PdVector u = new PdVector(v.get(face.get(0))[0], v.get(face.get(0))[1], v.get(face.get(0))[2]).orthogonalPart(null, n);
			PdVector w = new PdVector(3);
			w.cross(n, u);
			face.sort((x, y) -> Double.compare(angle(v.get(x), u, w), angle(v.get(y), u, w)));
			faces[f] = face.stream().mapToInt(Integer::intValue).toArray();
		}
		return mesh(v.toArray(new double[0][]), faces);
	}

	static double angle(double[] x, PdVector u, PdVector w) {
		return Math.atan2(dot(x, w), dot(x, u));
	}

	static double dot(double[] x, PdVector u) {
		return x[0] * u.m_data[0] + x[1] * u.m_data[1] + x[2] * u.m_data[2];
	}

	/**
	 * Encodes the input and decodes a copy of the code that holds none of the input's vertices,
	 * elements and attributes, only the code arrays.
	 */
	static PgJvxSrc roundTrip(PgJvxSrc input) {
		PgJvzCode code = new PgJvzCode();
		code.copy(new PuJvzEncoder().encodeGeometry(input));
		code.setVertices(null);
		code.setElements(null);
		code.setNeighbours(null);
		code.setVertexColors(null);
		code.setVertexNormals(null);
		code.setVertexTextures(null);
		code.setElementColors(null);
		code.setElementBackColors(null);
		code.setElementNormals(null);
		code.setElementTextures(null);
		// Vector fields keep their entries but lose their vectors, so only their code can restore
		// them.
		for (int i = 0; i < code.getNumVectorFields(); i++)
			code.getVectorField(i).setVectors(null);
		return new PuJvzDecoder().decodeGeometry(code);
	}

	/**
	 * Elements must match index by index, so the decoder must restore the input's vertex and
	 * element numbering; vertices only need to match within the tolerance, since the code holds
	 * them quantized.
	 */
	static void assertSameMesh(PgJvxSrc in, PgJvxSrc out, double tolerance) {
		assertEquals(in.getNumVertices(), out.getNumVertices());
		assertEquals(in.getNumElements(), out.getNumElements());
		for (int i = 0; i < in.getNumElements(); i++)
			assertArrayEquals(in.getElement(i).m_data, out.getElement(i).m_data, "element " + i);
		for (int i = 0; i < in.getNumVertices(); i++)
			assertArrayEquals(in.getVertex(i).m_data, out.getVertex(i).m_data, tolerance, "vertex " + i);
	}

	@Test
	void closedTriangleMesh() {
		PgJvxSrc m = octahedron();
		assertSameMesh(m, roundTrip(m), 1e-3);
	}

	@Test
	void triangleGridWithBoundaryRescaledAndLeftUnchanged() {
		// 180 vertices give 13 bits, so the discretization errors are stored; the small size makes
		// the encoder rescale. Neither may change the input, which the comparison uses.
		PgJvxSrc m = triangleGrid(15, 12, false);
		for (PdVector v : m.getVertices())
			v.multScalar(0.001);
		PgJvxSrc copy = new PgJvxSrc();
		copy.copy(m);
		PgJvxSrc out = roundTrip(m);
		assertSameMesh(copy, m, 0.);
		// After scaling, the grid spans 0.014 by 0.011, so 1e-6 is below a ten-thousandth of its
		// extent.
		assertSameMesh(m, out, 1e-6);
	}

	@Test
	void quadGridWithBoundary() {
		PgJvxSrc m = triangleGrid(6, 5, false);
		m.makeQuadrConn(6, 5, false, false);
		assertSameMesh(m, roundTrip(m), 1e-2);
	}

	@Test
	void pentagonsAreSplitAndJoined() {
		PgJvxSrc m = dodecahedron();
		assertSameMesh(m, roundTrip(m), 1e-2);
	}

	@Test
	void twoComponents() {
		PgJvxSrc a = octahedron(), b = triangleGrid(4, 3, false);
		PgJvxSrc m = new PgJvxSrc();
		m.setType(33);
		// b's 12 vertices follow a's 6, so each index in b's triangles is shifted by 6; the lone
		// triangle takes the last indices nv to nv + 2, with nv = 18.
		int nv = a.getNumVertices() + b.getNumVertices();
		m.setNumVertices(nv + 3);
		PiVector[] el = new PiVector[a.getNumElements() + b.getNumElements() + 1];
		for (int i = 0; i < a.getNumVertices(); i++)
			m.setVertex(i, a.getVertex(i));
		for (int i = 0; i < b.getNumVertices(); i++)
			m.setVertex(a.getNumVertices() + i, b.getVertex(i));
		for (int e = 0; e < a.getNumElements(); e++)
			el[e] = a.getElement(e);
		for (int e = 0; e < b.getNumElements(); e++) {
			el[a.getNumElements() + e] = PiVector.copyNew(b.getElement(e));
			for (int k = 0; k < 3; k++)
				el[a.getNumElements() + e].m_data[k] += a.getNumVertices();
		}
		// a lone triangle as the last component
		for (int i = 0; i < 3; i++)
			m.setVertex(nv + i, new PdVector(5 + i, i % 2, 3));
		el[el.length - 1] = new PiVector(new int[] {nv, nv + 1, nv + 2});
		m.setElements(el);
		assertSameMesh(m, roundTrip(m), 1e-2);
	}

	@Test
	void torusNeedsFrontSplits() {
		PgJvxSrc m = triangleGrid(8, 6, true);
		// An equal grid is encoded separately to inspect its code; a split symbol code that
		// decodes to at least one symbol shows that fronts were split on the closed surface.
		PgJvzCode code = new PuJvzEncoder().encodeGeometry(triangleGrid(8, 6, true));
		assertTrue(new PuArithmeticCoder().decode(code.getSplitSymbolCode()).length > 0);
		assertSameMesh(m, roundTrip(m), 1e-2);
	}

	@Test
	void attributesComeBackWithinTheCodersPrecision() {
		PgJvxSrc m = triangleGrid(5, 4, false);
		int nv = m.getNumVertices(), ne = m.getNumElements();
		Color[] vc = new Color[nv], ec = new Color[ne], bc = new Color[ne];
		PdVector[] vn = new PdVector[nv], vt = new PdVector[nv], en = new PdVector[ne], vf = new PdVector[nv];
		PdVector[][] et = new PdVector[ne][];
		for (int i = 0; i < nv; i++) {
			// With 20 vertices and 24 elements, every channel value stays within 0 to 255: 255 -
			// 7i is at least 122, and the % 256 terms wrap.
			vc[i] = new Color(20 * i % 256, 100, 255 - 7 * i);
			vn[i] = new PdVector(0.1 * i, 1, 0.3);
			vn[i].normalize();
			vt[i] = new PdVector(0.05 * i, 1 - 0.03 * i, 0);
			vf[i] = new PdVector(i, -2 * i, 0.5);
		}
		for (int e = 0; e < ne; e++) {
			ec[e] = new Color(10 * e % 256, 200, 30);
			bc[e] = new Color(5, 5 * e % 256, 90);
			en[e] = new PdVector(0, 0.2 * e, 1);
			en[e].normalize();
			// Each element's three textures carry e in one coordinate, which ties every texture to
			// its element.
			et[e] = new PdVector[] {new PdVector(e, 0, 0), new PdVector(0, e, 0), new PdVector(0, 0, e)};
		}
		m.setVertexColors(vc);
		m.setElementColors(ec);
		m.setElementBackColors(bc);
		m.setVertexNormals(vn);
		m.setElementNormals(en);
		m.setVertexTextures(vt);
		m.setElementTextures(et);
		PgVectorField field = new PgVectorField();
		field.setName("flow");
		field.setVectors(vf);
		m.addVectorField(field);

		PgJvxSrc out = roundTrip(m);
		assertSameMesh(m, out, 1e-2);
		// Normals are stored as differences to the normals of the decoded, quantized geometry.
		for (int i = 0; i < nv; i++) {
			assertColor(vc[i], out.getVertexColors()[i]);
			assertArrayEquals(vn[i].m_data, out.getVertexNormals()[i].m_data, 1e-2);
			assertArrayEquals(vt[i].m_data, out.getVertexTextures()[i].m_data, 1e-3);
			assertArrayEquals(vf[i].m_data, out.getVectorField(0).getVectors()[i].m_data, 1e-2);
		}
		for (int e = 0; e < ne; e++) {
			assertColor(ec[e], out.getElementColors()[e]);
			assertColor(bc[e], out.getElementBackColors()[e]);
			assertArrayEquals(en[e].m_data, out.getElementNormals()[e].m_data, 1e-2);
			for (int k = 0; k < 3; k++)
				assertArrayEquals(et[e][k].m_data, out.getElementTextures()[e][k].m_data, 1e-2);
		}
		assertEquals("flow", out.getVectorField(0).getName());
	}

	@Test
	void elementTexturesWithoutTheElementOrder() {
		PgJvxSrc m = triangleGrid(4, 3, false);
		int ne = m.getNumElements();
		PdVector[][] et = new PdVector[ne][];
		for (int e = 0; e < ne; e++)
			et[e] = new PdVector[] {new PdVector(e, 0, 0), new PdVector(0, e, 0), new PdVector(0, 0, e)};
		m.setElementTextures(et);
		// With the element index code and the element textures removed, the decoded elements need
		// not come in input order.
		PgJvzCode code = new PuJvzEncoder().encodeGeometry(m);
		code.setElementIndexCode(null);
		code.setElementTextures(null);
		PgJvxSrc out = new PuJvzDecoder().decodeGeometry(code);
		// the elements come in encoding order, each with its own textures
		for (int e = 0; e < ne; e++) {
			// The first texture's x equals the input element index, so k finds the element to
			// compare against.
			int k = (int) Math.round(out.getElementTextures()[e][0].m_data[0]);
			assertArrayEquals(m.getElement(k).m_data, out.getElement(e).m_data);
			for (int c = 0; c < 3; c++)
				assertArrayEquals(et[k][c].m_data, out.getElementTextures()[e][c].m_data, 1e-2);
		}
	}

	/** At 12 bits the two lowest bits of each channel are dropped. */
	static void assertColor(Color expected, Color actual) {
		assertEquals(expected.getRGB() & 0xfcfcfc, actual.getRGB() & 0xffffff);
	}

	@Test
	void rejectsInputTheFrontCannotHandle() {
		// two triangles that share only vertex 0
		PgJvxSrc bowtie = mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {-1, 0, 0}, {-1, -1, 0}},
			new int[][] {{0, 1, 2}, {0, 3, 4}});
		assertNull(new PuJvzEncoder().encodeGeometry(bowtie));
		// an element of two vertices
		PgJvxSrc degenerate = mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {5, 5, 5}, {6, 6, 6}},
			new int[][] {{0, 1, 2}, {3, 4}});
		assertNull(new PuJvzEncoder().encodeGeometry(degenerate));
		// vertex 0 lies inside two quads only
		PgJvxSrc valence2 = mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}, {-1, -1, 0}},
			new int[][] {{0, 1, 3, 2}, {0, 2, 4, 1}});
		// Each of the three meshes makes encodeGeometry return null rather than a code.
		assertNull(new PuJvzEncoder().encodeGeometry(valence2));
	}

	@Test
	void decoderRejectsCountsThatDoNotFitTheData() {
		PgJvzCode code = new PuJvzEncoder().encodeGeometry(octahedron());
		// Claiming one stored vertex more than the data holds must throw, not yield a wrong mesh.
		code.setNumStoredVertices(code.getNumStoredVertices() + 1);
		assertThrows(IllegalArgumentException.class, () -> new PuJvzDecoder().decodeGeometry(code));
	}

	@Test
	void quantizeVerticesMovesCoordinatesOntoTheirGrid() {
		PdVector[] coords = new PdVector[50];
		for (int i = 0; i < coords.length; i++)
			coords[i] = new PdVector(Math.sin(i) * 3, Math.cos(7 * i), 0.001 * i);
		PdVector[] original = PdVector.copyNew(coords, coords.length);
		PuJvzEncoder.quantizeVertices(coords, coords.length);
		boolean moved = false;
		// The cubic box is [-4, 4], so 12 bits leave steps of 8 / 4096.
		for (int i = 0; i < coords.length; i++) {
			// Each coordinate may move by less than one grid step of 8/4096 ≈ 0.00195, and at
			// least one coordinate must actually move.
			assertArrayEquals(original[i].m_data, coords[i].m_data, 8. / 4096);
			moved |= !java.util.Arrays.equals(original[i].m_data, coords[i].m_data);
		}
		assertTrue(moved);
		PdVector[] again = PdVector.copyNew(coords, coords.length);
		// Quantizing again must change nothing, even at tolerance 0, because values already on the
		// grid stay where they are.
		PuJvzEncoder.quantizeVertices(again, again.length);
		for (int i = 0; i < coords.length; i++)
			assertArrayEquals(coords[i].m_data, again[i].m_data, 0.);
	}
}
