/*
 * Tests PgPolyLoader on text input: a vertex count, then one vertex per line, with comments and
 * blank lines skipped. Malformed input or a null reader makes load return false. Output from write
 * reads back to the same vertices. writePgPolygonSetAsMultipleFiles writes each polygon of a set
 * to its own numbered file.
 */
package dev.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jv.geom.PgPolygonSet;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

class PgPolyLoaderTest {

	static PgJvxSrc[] read(String text) {
		return new PgPolyLoader().read(new BufferedReader(new StringReader(text)));
	}

	@Test
	void readsCountThenOneVertexPerLine() {
		// '#' starts a comment, blank and space-only lines are skipped, and the second vertex
		// gives only two numbers.
		PgJvxSrc[] geoms = read("# a comment\n\n  \n3 # vertex count\n1 2 3\n-4.5 5e1\n7 8 9");
		assertEquals(1, geoms.length);
		// 31 is the type that PgPolygon sets.
		assertEquals(31, geoms[0].getType());
		assertEquals(3, geoms[0].getDimOfVertices());
		assertEquals(3, geoms[0].getNumVertices());
		// the first vertex line sets the size that later vertices start with
		assertArrayEquals(new double[] {-4.5, 50, 0}, geoms[0].getVertex(1).m_data, 0.);
		assertArrayEquals(new double[] {7, 8, 9}, geoms[0].getVertex(2).m_data, 0.);
	}

	@Test
	void failuresReturnFalse() {
		PgPolyLoader loader = new PgPolyLoader();
		// The failing inputs, in turn: a negative count, fewer vertex lines than the count, a null
		// reader, and a count that is not a number.
		assertFalse(loader.load(new BufferedReader(new StringReader("-2\n1 2\n"))));
		assertFalse(loader.load(new BufferedReader(new StringReader("3\n1 2\n3 4"))));
		assertFalse(loader.load(null));
		assertFalse(loader.load(new BufferedReader(new StringReader("three\n1 2\n"))));
		// Failed loads leave no geometries.
		assertNull(loader.getGeometries());
	}

	@Test
	void writtenFileReadsBack() throws Exception {
		PgJvxSrc curve = read("2\n0.5 -1 2\n3 4 5\n")[0];
		StringWriter out = new StringWriter();
		assertTrue(new PgPolyLoader().write(out, new PgJvxSrc[] {curve}));
		PgJvxSrc back = read(out.toString())[0];
		assertEquals(2, back.getNumVertices());
		for (int i = 0; i < 2; i++)
			assertArrayEquals(curve.getVertex(i).m_data, back.getVertex(i).m_data, 0.);
	}

	@Test
	void polygonSetGoesToNumberedFiles(@TempDir Path dir) throws Exception {
		// The set has dimension 2 while the vertices have three coordinates, and the files hold
		// two.
		PgPolygonSet set = new PgPolygonSet(2);
		set.setVertices(new PdVector[] {new PdVector(0, 0, 0), new PdVector(1, 0, 0), new PdVector(1, 1, 0)});
		PiVector[] polygons = new PiVector[11];
		for (int i = 0; i < polygons.length; i++)
			polygons[i] = new PiVector(new int[] {i % 3, (i + 1) % 3});
		set.setPolygons(polygons);
		String prefix = dir.resolve("part").toString();
		assertTrue(PgPolyLoader.writePgPolygonSetAsMultipleFiles(set, prefix));
		// One file per polygon, 11 in all.
		assertEquals(11, dir.toFile().list().length);
		PgJvxSrc last = new PgPolyLoader().read(new BufferedReader(new FileReader(new File(prefix + "10.poly"))))[0];
		assertArrayEquals(new double[] {1, 0}, last.getVertex(0).m_data, 0.);
		assertArrayEquals(new double[] {1, 1}, last.getVertex(1).m_data, 0.);
		// With 11 polygons the numbers take two digits, so polygon 3 is written as 03.
		assertTrue(new File(prefix + "03.poly").exists());
	}
}
