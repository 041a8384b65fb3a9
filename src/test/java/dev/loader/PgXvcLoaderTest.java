/*
 * Tests PgXvcLoader on XML input. Poly2d and Pt2d images become vertex lists of dimension 2, and a
 * Mesh3d becomes an element set of quads. A root other than canvas or Canvas, or text that is not
 * XML, gives null. When read from a file, the geometries are named after the file's base name.
 */
package dev.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import jv.project.PgJvxSrc;

class PgXvcLoaderTest {

	static PgJvxSrc[] read(String xml) {
		return new PgXvcLoader().read(new BufferedReader(new StringReader(xml)));
	}

	@Test
	void planeCurvesAndPoints() {
		// The one-point Poly2d of the second Obj2d yields no geometry, so two come back: the
		// polyline and the point.
		PgJvxSrc[] geoms = read("<canvas><Scene2d><CoordinateSystem2d><Obj2d>"
			+ "<Img2d><Poly2d><P2>0 0</P2><P2>1 2</P2><P2>3 4</P2></Poly2d></Img2d>"
			+ "<Img2d><Pt2d><P2>5 6</P2></Pt2d></Img2d>"
			+ "</Obj2d><Obj2d><Img2d><Poly2d><P2>9 9</P2></Poly2d></Img2d></Obj2d></CoordinateSystem2d></Scene2d></canvas>");
		assertEquals(2, geoms.length);
		assertEquals(31, geoms[0].getType());
		assertEquals(2, geoms[0].getDimOfVertices());
		assertEquals(3, geoms[0].getNumVertices());
		assertArrayEquals(new double[] {3, 4}, geoms[0].getVertex(2).m_data, 0.);
		assertEquals(1, geoms[1].getNumVertices());
		assertArrayEquals(new double[] {5, 6}, geoms[1].getVertex(0).m_data, 0.);
	}

	@Test
	void meshWithQuadConnectivity() {
		StringBuilder xml = new StringBuilder("<Canvas><Scene3d><CoordinateSystem3d><Obj3d><Img3d><Mesh3d UMesh=\"3\" VMesh=\"2\">");
		for (int i = 0; i < 6; i++)
			xml.append("<P3>").append(i / 2).append(' ').append(i % 2).append(" 0.5</P3>");
		PgJvxSrc[] geoms = read(xml + "</Mesh3d></Img3d></Obj3d></CoordinateSystem3d></Scene3d></Canvas>");
		assertEquals(1, geoms.length);
		assertEquals(33, geoms[0].getType());
		assertEquals(6, geoms[0].getNumVertices());
		assertEquals(2, geoms[0].getNumElements());
		// Point index is u * 2 + v, so the first quad runs (0,0), (1,0), (1,1), (0,1), that is 0 2
		// 3 1.
		assertArrayEquals(new int[] {0, 2, 3, 1}, geoms[0].getElement(0).m_data);
		assertArrayEquals(new int[] {2, 4, 5, 3}, geoms[0].getElement(1).m_data);
	}

	@Test
	void otherRootIsRejected() {
		// Both inputs are rejected: one with an unknown root tag, and text that does not parse.
		assertNull(read("<Scene><Scene2d/></Scene>"));
		assertNull(read("not xml"));
	}

	@Test
	void fileReadNamesGeometriesAfterTheFile() {
		PgJvxSrc[] geoms = PgXvcLoader.read("examples/plot2d.xvc");
		assertEquals(3, geoms.length);
		// The first geometry takes the base name alone, and later ones add their index in
		// brackets.
		assertEquals("plot2d", geoms[0].getName());
		assertEquals("plot2d[1]", geoms[1].getName());
		assertEquals("plot2d[2]", geoms[2].getName());
		// A file that cannot be opened gives null.
		assertNull(PgXvcLoader.read("examples/missing.xvc"));
	}
}
