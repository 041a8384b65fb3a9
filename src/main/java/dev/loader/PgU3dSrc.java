package dev.loader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * U3D data (ECMA-363) of triangle meshes: one model per mesh, each a model node and a CLOD mesh
 * whose positions and faces all lie in the base mesh. Block data is written with the bitstream
 * encoder of this package.
 *
 * @see PgU3dLoader
 */
public final class PgU3dSrc {

	/** Sizes of the file header block. */
	public static final class Header {
		/** Bytes of the header block and all declaration blocks. */
		public long m_declarationSize;
		/** Bytes of the whole file. */
		public long m_fileSize;
	}

	private static final int FILE_HEADER = 0x00443355;
	private static final int MODIFIER_CHAIN = 0xFFFFFF14;
	private static final int MODEL_NODE = 0xFFFFFF22;
	private static final int CLOD_MESH_DECLARATION = 0xFFFFFF31;
	private static final int CLOD_BASE_MESH = 0xFFFFFF3B;
	/**
	 * The character encoding of the strings, written into the file header.
	 */
	private static final int UTF8 = 106;

	public final Header m_header = new Header();

	private final ArrayList<String> m_names = new ArrayList<>();
	private final ArrayList<float[]> m_positions = new ArrayList<>();
	private final ArrayList<int[]> m_faces = new ArrayList<>();
	/** Blocks in file order, made by computeFileSize. */
	private final ArrayList<byte[]> m_blocks = new ArrayList<>();

	/**
	 * Adds a model.
	 * @param name     name of the model, different from the names of the other models.
	 * @param position x, y, z of each position.
	 * @param face     three position indices per triangle.
	 */
	void addModel(String name, float[] position, int[] face) {
		m_names.add(name);
		m_positions.add(position);
		m_faces.add(face);
	}

	/** Makes the blocks and sets the declaration and file sizes of the header. */
	public void computeFileSize() {
		// Cleared so that calling this again, as every write does, does not append a second copy
		// of the blocks.
		m_blocks.clear();
		long declarations = 0;
		for (int i = 0; i < m_names.size(); i++) {
			m_blocks.add(chain(m_names.get(i), 0, modelNode(m_names.get(i))));
			m_blocks.add(chain(m_names.get(i), 1, meshDeclaration(i)));
			// Each model adds two blocks, and the header is not inserted yet, so its node chain is
			// at 2i and its resource chain at 2i + 1.
			declarations += m_blocks.get(2 * i).length + m_blocks.get(2 * i + 1).length;
		}
		long continuations = 0;
		for (int i = 0; i < m_names.size(); i++) {
			// All base mesh blocks follow all declaration blocks. They count toward the file size
			// only.
			m_blocks.add(baseMesh(i));
			continuations += m_blocks.get(m_blocks.size() - 1).length;
		}
		// fileHeader() is built here before the sizes are set, only for its length. This relies on
		// that length not depending on the sizes it holds.
		m_header.m_declarationSize = fileHeader().length + declarations;
		m_header.m_fileSize = m_header.m_declarationSize + continuations;
		// The header is built again with the final sizes and goes first.
		m_blocks.add(0, fileHeader());
	}

	/** Writes the file, m_header.m_fileSize bytes. */
	public void write(DataOutputStream out) throws IOException {
		// Blocks are rebuilt on each write, so models added after an earlier computeFileSize are
		// included.
		computeFileSize();
		for (byte[] block : m_blocks)
			out.write(block);
	}

	private byte[] fileHeader() {
		encoder data = new encoder();
		data.writeU16(0);	// major version
		data.writeU16(0);	// minor version
		data.writeU32(0);	// profile
		data.writeU32((int) m_header.m_declarationSize);
		data.writeU32((int) m_header.m_fileSize);
		// The file size is written as two 32-bit words, low word first. The declaration size is
		// cut to 32 bits.
		data.writeU32((int) (m_header.m_fileSize >>> 32));
		data.writeU32(UTF8);
		return block(FILE_HEADER, data);
	}

	/** A modifier chain of the given type (0 node, 1 model resource) that holds one modifier block. */
	private static byte[] chain(String name, int type, byte[] modifier) {
		encoder data = new encoder();
		int count = writeString(data, name);
		data.writeU32(type);
		data.writeU32(0);	// chain attributes
		// Pads the string bytes and the two words before it to a multiple of 4. Example:
		// "ElementSet0" gives 2 + 11 + 8 = 21 bytes, so three zero bytes make 24.
		for (count += 8; count % 4 != 0; count++)
			data.writeU8(0);
		data.writeU32(1);	// modifier count
		// The mask makes negative bytes 128 to 255, so each is written as one unsigned byte.
		for (byte b : modifier)
			data.writeU8(b & 0xFF);
		return block(MODIFIER_CHAIN, data);
	}

	private static byte[] modelNode(String name) {
		encoder data = new encoder();
		writeString(data, name);
		data.writeU32(1);	// parent count
		writeString(data, "");	// the world
		for (int i = 0; i < 16; i++)
			writeF32(data, i % 5 == 0 ? 1f : 0f);	// identity transform
		writeString(data, name);	// model resource
		data.writeU32(3);	// visible front and back
		return block(MODEL_NODE, data);
	}

	private byte[] meshDeclaration(int i) {
		// Three floats per position.
		int numPositions = m_positions.get(i).length / 3;
		encoder data = new encoder();
		writeString(data, m_names.get(i));
		data.writeU32(0);	// chain index
		data.writeU32(1);	// normals excluded
		data.writeU32(m_faces.get(i).length / 3);
		data.writeU32(numPositions);
		for (int k = 0; k < 4; k++)
			data.writeU32(0);	// normals, diffuse and specular colors, texture coordinates
		data.writeU32(1);	// shading count
		for (int k = 0; k < 3; k++)
			data.writeU32(0);	// shading attributes, texture layers, original shading id
		// Minimum and maximum resolution both equal the position count, so the whole mesh is in
		// the base mesh.
		data.writeU32(numPositions);	// minimum resolution
		data.writeU32(numPositions);	// maximum resolution
		for (int k = 0; k < 3; k++)
			data.writeU32(1000);	// position, normal, texture quality
		for (int k = 0; k < 5; k++)
			writeF32(data, 1f);	// inverse quantization
		writeF32(data, 0.9f);	// normal crease
		writeF32(data, 0f);	// normal update
		writeF32(data, 0f);	// normal tolerance
		data.writeU32(0);	// bones
		return block(CLOD_MESH_DECLARATION, data);
	}

	private byte[] baseMesh(int i) {
		float[] position = m_positions.get(i);
		int[] face = m_faces.get(i);
		int numPositions = position.length / 3;
		encoder data = new encoder();
		writeString(data, m_names.get(i));
		data.writeU32(0);	// chain index
		data.writeU32(face.length / 3);
		data.writeU32(numPositions);
		for (int k = 0; k < 4; k++)
			data.writeU32(0);	// normals, diffuse and specular colors, texture coordinates
		for (float x : position)
			writeF32(data, x);
		for (int f = 0; f < face.length; f += 3) {
			data.writeCompressedU32(-1, 0);	// shading id
			for (int k = 0; k < 3; k++)
				data.writeCompressedU32(numPositions, face[f + k]);
		}
		return block(CLOD_BASE_MESH, data);
	}

	/** Writes a byte count and the UTF-8 bytes; returns the number of bytes written. */
	private static int writeString(encoder data, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The byte count is a 16-bit value, so a string must stay under 65536 UTF-8 bytes.
		data.writeU16(bytes.length);
		for (byte b : bytes)
			data.writeU8(b & 0xFF);
		// Counts the two-byte length as well as the string bytes.
		return 2 + bytes.length;
	}

	private static void writeF32(encoder data, float value) {
		// A float is written as its IEEE 754 bit pattern.
		data.writeU32(Float.floatToIntBits(value));
	}

	/** Block type, data size, metadata size 0, then the data words. */
	private static byte[] block(int type, encoder data) {
		data.finalize();
		int[] words = data.getCompressedData();
		// A 12-byte block header of three little-endian ints, then the data words. Five words give
		// a 32-byte block with data size 20.
		ByteBuffer buf = ByteBuffer.allocate(12 + 4 * words.length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(type).putInt(4 * words.length).putInt(0);
		for (int word : words)
			buf.putInt(word);
		return buf.array();
	}
}
