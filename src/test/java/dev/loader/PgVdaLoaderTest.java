/*
 * Tests PgVdaLoader.write. Every output line is 80 characters wide and ends with an eight-digit
 * sequence number. Curves and polygons become CURVE records named from C0000000 on, and a closing
 * GROUP lists them. A write on a closed writer must throw instead of returning false.
 */
package dev.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.jupiter.api.Test;

import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

class PgVdaLoaderTest {

	static PgJvxSrc geometry(int type) {
		PgJvxSrc g = new PgJvxSrc();
		g.setType(type);
		g.setVertices(new PdVector[] {new PdVector(0, 0, 0), new PdVector(1, 2, 3), new PdVector(1.5, 0, -1)});
		return g;
	}

	@Test
	void curvesAndPolygonsBecomeCurveRecordsAndAGroup() throws Exception {
		PgJvxSrc polygons = geometry(32);
		polygons.setPolygons(new PiVector[] {new PiVector(new int[] {2, 0}), new PiVector(new int[] {0, 1, 2})});
		StringWriter out = new StringWriter();
		assertTrue(new PgVdaLoader().write(out, new PgJvxSrc[] {geometry(31), geometry(33), polygons}));
		String[] lines = out.toString().split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Columns 73 to 80 hold the 1-based line number.
			assertEquals(80, lines[i].length());
			assertEquals(String.format("%08d", i + 1), lines[i].substring(72));
		}
		// Strips the padding and sequence numbers so the records can be matched as plain text.
		String text = out.toString().replaceAll(" *\\d{8}\n", "\n");
		// Each segment gives, per coordinate, its start and its difference. The curve's second
		// segment runs from (1, 2, 3) to (1.5, 0, -1), hence 1 0.5, then 2 -2, then 3 -4.
		assertTrue(text.contains("\nC0000000 = CURVE / 2,\n    0.0,     1.0,     2.0,\n2, 0, 1,\n   0, 2,\n   0, 3,\n"
			+ "2, 1, 0.5,\n   2, -2,\n   3, -4\n"));
		// C0000001 is polygon {2, 0}, one segment from (1.5, 0, -1) with difference (-1.5, 0, 1).
		// The type 33 geometry adds no record.
		assertTrue(text.contains("\nC0000001 = CURVE / 1,\n    0.0,     1.0,\n2, 1.5, -1.5,\n   0, 0,\n   -1, 1\n"));
		assertTrue(text.contains("\nC0000002 = CURVE / 2,\n"));
		assertTrue(text.endsWith("\nGENERAL = ENDSET\nGENERAL = GROUP / 3,\nC0000000,\nC0000001,\nC0000002\nVDAFILE = END\n"));
	}

	@Test
	void failedWriteReachesTheCaller() throws Exception {
		Writer closed = new BufferedWriter(new StringWriter());
		// A BufferedWriter throws IOException once it is closed.
		closed.close();
		assertThrows(IOException.class, () -> new PgVdaLoader().write(closed, new PgJvxSrc[] {geometry(31)}));
	}
}
