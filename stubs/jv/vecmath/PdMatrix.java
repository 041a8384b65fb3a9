/* Stand-in for the host geometry library: a square matrix of doubles. */
package jv.vecmath;

public class PdMatrix {
	public double[][] m_data;

	public PdMatrix(int size) {
		m_data = new double[size][size];
	}
}
