/* Stand-in for the host geometry library: the settings of the JVZ encoder, at their defaults. */
package jvx.loader;

public class PsJvzConfig {
	/** -1 lets the encoder choose the resolution from the number of vertices. */
	private static final int m_doubleResolution = -1;
	private static final boolean m_bStore = true;

	public static int getDoubleResolution() {
		return m_doubleResolution;
	}
	public static boolean getStoreVertexColors() {
		return m_bStore;
	}
	public static boolean getStoreElementColors() {
		return m_bStore;
	}
	public static boolean getStoreElementBackColors() {
		return m_bStore;
	}
	public static boolean getStoreVertexTextures() {
		return m_bStore;
	}
	public static boolean getStoreElementTextures() {
		return m_bStore;
	}
	public static boolean getStoreVertexNormals() {
		return m_bStore;
	}
	public static boolean getStoreElementNormals() {
		return m_bStore;
	}
	public static boolean getStoreVertexVF() {
		return m_bStore;
	}
	public static boolean getStoreElementVF() {
		return m_bStore;
	}
	public static boolean getStoreVertexIndices() {
		return m_bStore;
	}
	public static boolean getStoreElementIndices() {
		return m_bStore;
	}
	public static boolean getStoreLocalIndex() {
		return m_bStore;
	}
}
