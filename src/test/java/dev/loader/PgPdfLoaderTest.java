/*
 * Writes geometries to PDF with PgPdfLoader and parses the bytes back. The write helper turns the
 * output into a string with one char per byte, so string indexes are byte offsets. pdfIsWellFormed
 * uses those offsets to follow the cross-reference table and the stream lengths, and u3d cuts out
 * the embedded U3D stream. u3dBlocksAndBaseMeshes walks that stream's block headers and hands each
 * base mesh block to assertBaseMesh, which decodes it word by word.
 */
package dev.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jv.loader.PvDisplayOption;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

class PgPdfLoaderTest {

	/** 3 x 3 vertices in the plane z = 0, with four quads. */
	static PgJvxSrc quadGrid() {
		PgJvxSrc g = new PgJvxSrc();
		// 33 is the type that PgElementSet sets in its constructor.
		g.setType(33);
		g.setNumVertices(9);
		for (int i = 0; i < 9; i++)
			g.setVertex(i, new PdVector(i / 3, i % 3, 0));
		// u3dBlocksAndBaseMeshes expects these four quads as eight triangles, for example 0 3 4
		// and 0 4 1 over the first cell.
		g.makeQuadrConn(3, 3, false, false);
		return g;
	}

	/**
	 * One triangle above the plane z = 0, so its positions differ from those of the grid.
	 */
	static PgJvxSrc triangle() {
		PgJvxSrc g = new PgJvxSrc();
		g.setType(33);
		g.setNumVertices(3);
		g.setVertex(0, new PdVector(0, 0, 1));
		g.setVertex(1, new PdVector(2, 0, 1));
		g.setVertex(2, new PdVector(0, 2, 1.5));
		g.setElements(new PiVector[] {new PiVector(new int[] {0, 1, 2})});
		return g;
	}

	static String write(PvDisplayOption option, PgJvxSrc... geoms) {
		PgPdfLoader loader = new PgPdfLoader();
		// The parentheses must come out escaped in the page text, as pdfIsWellFormed checks.
		loader.setContents("Sample (1)");
		loader.setDisplayOption(option);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertTrue(loader.write(new DataOutputStream(bytes), geoms));
		// ISO-8859-1 maps each byte to one char and back, so string indexes are byte offsets and
		// the U3D bytes survive the round trip in u3d.
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** The U3D bytes of the PDF, checked against the /Length of their stream. */
	static ByteBuffer u3d(String pdf) {
		int dict = pdf.indexOf("/Subtype /U3D");
		// 8 is the length of "/Length ". The number must end at the first line break after the
		// subtype, so both keys have to share a line with /Length last.
		int length = Integer.parseInt(pdf.substring(pdf.indexOf("/Length ", dict) + 8, pdf.indexOf("\r\n", dict + 14)));
		// 8 skips "stream\r\n" to reach the first data byte.
		int start = pdf.indexOf("stream\r\n", dict) + 8;
		// The data has to end exactly where endstream starts, which proves that /Length counts
		// every byte.
		assertTrue(pdf.startsWith("endstream\r\n", start + length));
		// U3D stores its numbers little-endian.
		return ByteBuffer.wrap(pdf.substring(start, start + length).getBytes(StandardCharsets.ISO_8859_1)).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	void pdfIsWellFormed() {
		PvDisplayOption camera = new PvDisplayOption();
		camera.setCameraInterest(0, new PdVector(1, 0.5, 0));
		camera.setCameraPosition(0, new PdVector(4, -3, 5));
		camera.setCameraFieldOfView(0, 1);
		for (String pdf : new String[] {write(null, quadGrid()), write(camera, quadGrid(), triangle())}) {
			// 11 is the length of "startxref\r\n". The number after it is the byte offset of the
			// xref keyword.
			int startxref = Integer.parseInt(pdf.substring(pdf.indexOf("startxref\r\n") + 11, pdf.indexOf("\r\n%%EOF")));
			assertTrue(pdf.startsWith("xref\r\n", startxref));
			String[] table = pdf.substring(startxref).split("\r\n");
			// table[1] is the subsection header "0 size". Its second number counts the objects,
			// including the free object 0.
			int size = Integer.parseInt(table[1].split(" ")[1]);
			for (int obj = 1; obj < size; obj++) {
				// Entry lines start at table[2] with object 0, so object obj is at table[2 + obj],
				// and the first ten digits of that line are its byte offset.
				int offset = Integer.parseInt(table[2 + obj].substring(0, 10));
				assertTrue(pdf.startsWith(obj + " 0 obj", offset), "object " + obj);
			}
			// Called only for its check that the U3D stream matches its /Length.
			u3d(pdf);
			assertFalse(pdf.contains("endstream\r\n>>"));
			// The page text sets font F1 at 12 points, moves to 100 700 and shows the contents
			// with both parentheses escaped.
			assertTrue(pdf.contains("stream\r\nBT\r\n/F1 12 Tf\r\n100.0 700.0 Td\r\n(Sample \\(1\\)) Tj\r\nET\r\nendstream"));
		}
		String plain = write(null, quadGrid());
		// Without a display option the view gets a field of view of 70 and no camera-to-world
		// matrix.
		assertTrue(plain.contains("/FOV 70.0\r\n"));
		assertFalse(plain.contains("/C2W"));
		String withCamera = write(camera, quadGrid());
		assertTrue(withCamera.contains("/C2W["));
		// /CO is the distance from the camera position to the interest: the difference (3, -3.5,
		// 5) gives sqrt(9 + 12.25 + 25), about 6.80.
		assertTrue(withCamera.contains("/CO " + Math.sqrt(9 + 12.25 + 25) + "\r\n"));
	}

	@Test
	void u3dBlocksAndBaseMeshes() {
		ByteBuffer u3d = u3d(write(null, quadGrid(), triangle()));
		// A header block, then four 0xFFFFFF14 blocks, then one 0xFFFFFF3B base mesh block per
		// geometry, in the order of the geometries.
		int[] types = {0x00443355, 0xFFFFFF14, 0xFFFFFF14, 0xFFFFFF14, 0xFFFFFF14, 0xFFFFFF3B, 0xFFFFFF3B};
		int[][] baseMeshes = new int[2][];
		long declarationSize = 0;
		int pos = 0;
		for (int b = 0; b < types.length; b++) {
			assertEquals(types[b], u3d.getInt(pos));
			int dataSize = u3d.getInt(pos + 4);
			// Data sizes are multiples of 4, so the next header follows straight after the data.
			assertEquals(0, dataSize % 4);
			// The third header word must be zero.
			assertEquals(0, u3d.getInt(pos + 8));
			if (types[b] == 0xFFFFFF3B) {
				baseMeshes[b - 5] = new int[dataSize / 4];
				u3d.position(pos + 12);
				u3d.asIntBuffer().get(baseMeshes[b - 5]);
			}
			pos += 12 + dataSize;
			// The first five blocks make up the declaration part, and the header records where
			// that part ends.
			if (b < 5)
				declarationSize = pos;
		}
		assertEquals(u3d.limit(), pos);
		// The header data holds the declaration size at byte 20 and the total size as a long at
		// byte 24.
		assertEquals(declarationSize, u3d.getInt(20));
		assertEquals(pos, u3d.getLong(24));

		// Grid vertex i sits at (i / 3, i % 3, 0), and each quad comes out as two triangles.
		assertBaseMesh(baseMeshes[0], "ElementSet0", new float[] {0, 0, 0, 0, 1, 0, 0, 2, 0, 1, 0, 0, 1, 1, 0, 1, 2, 0,
			2, 0, 0, 2, 1, 0, 2, 2, 0},
			new int[] {0, 3, 4, 0, 4, 1, 1, 4, 5, 1, 5, 2, 3, 6, 7, 3, 7, 4, 4, 7, 8, 4, 8, 5});
		assertBaseMesh(baseMeshes[1], "ElementSet1", new float[] {0, 0, 1, 2, 0, 1, 0, 2, 1.5f}, new int[] {0, 1, 2});
	}

	/** Reads a CLOD base mesh continuation back with the decoder of this package. */
	static void assertBaseMesh(int[] words, String name, float[] positions, int[] faces) {
		decoder in = new decoder();
		in.m_input = words;
		// The decoder starts with the first two words preloaded.
		in.m_dataLocal = words[0];
		in.m_dataLocalNext = words[1];
		// The mesh name is a 16-bit byte count followed by that many UTF-8 bytes.
		byte[] text = new byte[in.readU16()];
		for (int i = 0; i < text.length; i++)
			text[i] = (byte) in.readU8();
		assertEquals(name, new String(text, StandardCharsets.UTF_8));
		assertEquals(0, in.readU32());
		// After a zero word come the face count and the position count, then four zero words.
		assertEquals(faces.length / 3, in.readU32());
		assertEquals(positions.length / 3, in.readU32());
		for (int i = 0; i < 4; i++)
			assertEquals(0, in.readU32());
		for (float x : positions)
			assertEquals(x, Float.intBitsToFloat(in.readU32()));
		for (int f = 0; f < faces.length; f += 3) {
			// Each face starts with a compressed 0 read with range -1. Its three corners are read
			// with the vertex count as range.
			assertEquals(0, in.readCompressedU32(-1));
			for (int k = 0; k < 3; k++)
				assertEquals(faces[f + k], in.readCompressedU32(positions.length / 3));
		}
	}
}
