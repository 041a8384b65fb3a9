/*
 * Checks that PuArithmeticCoder decodes exactly what it encodes, or what is left after the
 * requested bits are dropped, for each kind of data it codes, and checks PuCumulatedTree and the
 * size and entropy estimates against values worked out by hand. JUnit makes a new test instance
 * for each test method, so each test gets its own coder.
 */
package dev.compress;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

class PuArithmeticCoderTest {

	private final PuArithmeticCoder m_coder = new PuArithmeticCoder();

	@Test
	void intArrays() {
		int[] small = {3, -2, 3, 3, 0, -2};
		assertArrayEquals(small, m_coder.decode(m_coder.encode(small, small.length)));
		// offset and range beyond +-127 take the escape in encodeBounds
		int[] wide = {-300, 5, 1200, -300, 77, 1200, 1200};
		assertArrayEquals(wide, m_coder.decode(m_coder.encode(wide, wide.length)));
		// only the first n values are coded
		assertArrayEquals(new int[] {-300, 5}, m_coder.decode(m_coder.encode(wide, 2)));
	}

	@Test
	void permutations() {
		int[] perm = {4, 0, 7, 2, 6, 1, 3, 5};
		// perm holds each index 0 to 7 exactly once.
		assertArrayEquals(perm, m_coder.decodePermutation(m_coder.encodePermutation(perm, perm.length)));
	}

	@Test
	void severalArraysInOneCode() {
		// The empty second array, with count 0, must keep its place, so the decoded array of
		// arrays still has four entries.
		int[][] arrays = {{1, 2, 3}, {}, {-500, 9000, 17}, {5, 5, 5, 5}};
		int[][] decoded = m_coder.decodeArray(m_coder.encode(arrays, new int[] {3, 0, 3, 4}));
		assertEquals(arrays.length, decoded.length);
		for (int i = 0; i < arrays.length; i++)
			assertArrayEquals(arrays[i], decoded[i]);
	}

	@Test
	void longArrays() {
		// The long extremes, -1 and the bits of pi make every one of the 64 bits matter, the sign
		// bit included.
		long[][] values = {{Long.MAX_VALUE, 0, -1}, {Double.doubleToLongBits(Math.PI), 42, Long.MIN_VALUE}};
		assertArrayEquals(values, m_coder.decodeLongArray(m_coder.encode(values)));
	}

	@Test
	void vectorsLosslessOrWithDroppedBits() {
		PdVector[] vectors = {new PdVector(1 + Math.pow(2, -30), -0.5, 1e-300), new PdVector(0, 123456.789, -7)};
		// 1 + 2^-30 and 1e-300 need the full double precision; the call with 0 must give them back
		// with tolerance 0.
		PdVector[] lossless = m_coder.PdVectorDecode(m_coder.PdVectorEncode(vectors, 0, false));
		for (int i = 0; i < vectors.length; i++)
			assertArrayEquals(vectors[i].m_data, lossless[i].m_data, 0.);

		// In the box [0, 1]^3, 12 bits keep the bits down to 2^-13 of each value.
		PdVector[] box = {new PdVector(0, 0, 0), new PdVector(1, 1, 1)};
		PdVector[] inBox = {new PdVector(1 + Math.pow(2, -30), 0.5 + Math.pow(2, -20), 0.3)};
		PdVector[] cut = m_coder.PdVectorDecode(m_coder.PdVectorEncode(inBox, box, 12, false));
		// 0.3 * 8192 = 2457.6, so the expected value is 2457/8192: the dropped bits are cut off,
		// not rounded. The added 2^-30 and 2^-20 lie below 2^-13 and vanish, leaving 1 and 0.5.
		assertArrayEquals(new double[] {1, 0.5, Math.floor(0.3 * 8192) / 8192}, cut[0].m_data, 0.);

		PdVector[] zero = {new PdVector(3), new PdVector(3)};
		// All-zero vectors encode to null when the last flag is false, but with true they are
		// encoded and decode to zeros.
		assertNull(m_coder.PdVectorEncode(zero, 0, false));
		assertArrayEquals(new double[3], m_coder.PdVectorDecode(m_coder.PdVectorEncode(zero, 0, true))[1].m_data, 0.);
	}

	@Test
	void colorsAndTexturesRelativeToParents() {
		// Entries 0 and 4 have parent -1; entries 1 and 2 hang from 0 and entry 3 from 1. Entry i
		// carries colors[index[i]].
		int[] parent = {-1, 0, 0, 1, -1};
		int[] index = {2, 0, 4, 1, 3};
		Color[] colors = {new Color(0, 0, 0), new Color(255, 128, 1), new Color(7, 250, 64), new Color(100, 3, 200), new Color(255, 255, 255)};
		Color[] exact = m_coder.decodeColors(parent, m_coder.encodeColors(parent, index, colors, 24));
		Color[] coarse = m_coder.decodeColors(parent, m_coder.encodeColors(parent, index, colors, 12));
		for (int i = 0; i < parent.length; i++) {
			assertEquals(colors[index[i]], exact[i]);
			// Only the expected colour is masked to its upper six bits per channel, so the decoded
			// colour must have the two low bits cleared; for example, 255, 128, 1 must come back
			// as 252, 128, 0.
			assertEquals(colors[index[i]].getRGB() & 0xfcfcfc, coarse[i].getRGB() & 0xffffff);
		}

		// one texture more than there are entries
		PdVector[] textures = {new PdVector(0.25, 0.5, 0), new PdVector(1, 0, 0), new PdVector(0.75, 0.125, 0),
			new PdVector(0.5, 0.5, 0), new PdVector(0, 1, 0), new PdVector(2, 2, 0)};
		// index takes only values 0 to 4, so the sixth texture, (2, 2, 0), is never compared.
		PdVector[] decoded = m_coder.decodeTextures(parent, m_coder.encodeTextures(parent, index, textures, 0));
		for (int i = 0; i < parent.length; i++)
			assertArrayEquals(textures[index[i]].m_data, decoded[i].m_data, 1e-15);
	}

	@Test
	void cumulatedTreeHoldsEachValue() {
		int[] values = {3, 1, 4, 1, 5, 9, 2};
		PuCumulatedTree tree = new PuCumulatedTree(values.length);
		int sum = 0;
		for (int i = 0; i < values.length; i++)
			tree.changeValue(i, values[i]);
		// The cumulated value at i includes entry i: for 3, 1, 4, 1, 5, 9, 2 the expected sums are
		// 3, 4, 8, 9, 14, 23, 25.
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
			assertEquals(values[i], tree.getValue(i));
			assertEquals(sum, tree.getCumulatedValue(i));
		}
	}

	@Test
	void estimatesOfHistograms() {
		// log2(3!/2!) for two equal symbols, log2(4!/2!) for two different ones
		assertEquals(Math.log(3) / Math.log(2), PuArithmeticCoder.computeCompressedSize(new int[] {2}), 1e-3);
		assertEquals(Math.log(12) / Math.log(2), PuArithmeticCoder.computeCompressedSize(new int[] {0, 1, 1, 0}), 1e-3);
		// The PiVector form takes the symbols themselves: 5 and 6 are two different symbols, as in
		// the histogram {0, 1, 1, 0}.
		assertEquals(Math.log(12) / Math.log(2), PuArithmeticCoder.computeCompressedSize(new PiVector(new int[] {5, 6})), 1e-3);
		// four symbols of two equally likely values: one bit each
		assertEquals(4, PuArithmeticCoder.computeEntropy(new PiVector(new int[] {0, 7, 7, 0})), 1e-12);
	}
}
