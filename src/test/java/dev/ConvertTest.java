/*
 * Runs Convert.main end to end on example files, writing into a JUnit temporary directory, and
 * checks the output: one mesh passed through JVZ compression and written as a PDF, and one set of
 * curves written as numbered Poly files.
 */
package dev;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertTest {

	@Test
	void compressedMeshGoesIntoAPdf(@TempDir Path dir) throws Exception {
		Path pdf = dir.resolve("mesh3d.pdf");
		Convert.main(new String[] {"-jvz", "examples/mesh3d.xvc", pdf.toString()});
		String text = new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.6"));
		assertTrue(text.contains("(mesh3d.xvc) Tj"));
		assertTrue(text.contains("/Subtype /U3D"));
		assertTrue(text.contains("/C2W["));
	}

	@Test
	void curvesGoToNumberedPolyFiles(@TempDir Path dir) throws Exception {
		Convert.main(new String[] {"examples/plot2d.xvc", dir.resolve("plot").toString()});
		// Comment lines starting with # are stripped, so only the data lines of plot2.poly are
		// compared.
		assertEquals("1\n1.5 2.25\n", Files.readString(dir.resolve("plot2.poly")).replaceAll("(?m)^#.*\n", ""));
		assertTrue(Files.exists(dir.resolve("plot0.poly")));
	}
}
