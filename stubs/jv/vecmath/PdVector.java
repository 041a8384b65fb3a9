/* Stand-in for the host geometry library: a vector of doubles. */
package jv.vecmath;

public class PdVector {
	public double[] m_data;

	public PdVector(int size) {
		m_data = new double[size];
	}
	public PdVector(double x, double y, double z) {
		m_data = new double[] {x, y, z};
	}
	public int getSize() {
		return m_data.length;
	}
	public void setSize(int size) {
		m_data = java.util.Arrays.copyOf(m_data, size);
	}
	/** Sets entry i, growing the vector when i lies beyond its end. */
	public void setEntry(int i, double value) {
		if (i >= m_data.length)
			setSize(i + 1);
		m_data[i] = value;
	}
	/** Copies v, taking its size. */
	public void copy(PdVector v) {
		m_data = v.m_data.clone();
	}
	/** Copies the entries of v into this vector, keeping this size. */
	public void copyArray(PdVector v) {
		System.arraycopy(v.m_data, 0, m_data, 0, Math.min(m_data.length, v.m_data.length));
	}
	public static PdVector copyNew(PdVector v) {
		PdVector res = new PdVector(0);
		res.copy(v);
		return res;
	}
	/** Deep copy of the first n vectors; null stays null. */
	public static PdVector[] copyNew(PdVector[] arr, int n) {
		if (arr == null)
			return null;
		PdVector[] res = new PdVector[n];
		for (int i = 0; i < n; i++)
			res[i] = arr[i] == null ? null : copyNew(arr[i]);
		return res;
	}
	public void add(PdVector v) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] += v.m_data[i];
	}
	/** Sets this to a+b. */
	public void add(PdVector a, PdVector b) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = a.m_data[i] + b.m_data[i];
	}
	public void sub(PdVector v) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] -= v.m_data[i];
	}
	public static PdVector subNew(PdVector a, PdVector b) {
		PdVector res = copyNew(a);
		res.sub(b);
		return res;
	}
	public void multScalar(double s) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] *= s;
	}
	double dot(PdVector v) {
		double d = 0.;
		for (int i = 0; i < m_data.length; i++)
			d += m_data[i] * v.m_data[i];
		return d;
	}
	private double length() {
		return Math.sqrt(dot(this));
	}
	public static double dist(PdVector a, PdVector b) {
		return subNew(a, b).length();
	}
	/** Scales to unit length; false for a zero vector, which stays unchanged. */
	public boolean normalize() {
		double len = length();
		if (len == 0.)
			return false;
		multScalar(1. / len);
		return true;
	}
	/** Sets this 3D vector to the cross product a x b. */
	public void cross(PdVector a, PdVector b) {
		double[] u = a.m_data, v = b.m_data;
		m_data = new double[] {u[1]*v[2] - u[2]*v[1], u[2]*v[0] - u[0]*v[2], u[0]*v[1] - u[1]*v[0]};
	}
	/**
	 * Returns this vector less its part along dir, in res or, when res is null, in a new vector.
	 */
	public PdVector orthogonalPart(PdVector res, PdVector dir) {
		if (res == null)
			res = new PdVector(m_data.length);
		double dd = dir.dot(dir);
		double s = dd == 0. ? 0. : dot(dir) / dd;
		for (int i = 0; i < m_data.length; i++)
			res.m_data[i] = m_data[i] - s * dir.m_data[i];
		return res;
	}
	/** Componentwise minimum of the first n vectors of arr, stored in res. */
	public static void min(PdVector res, PdVector[] arr, int n) {
		for (int j = 0; j < res.m_data.length; j++) {
			res.m_data[j] = Double.POSITIVE_INFINITY;
			for (int i = 0; i < n; i++)
				res.m_data[j] = Math.min(res.m_data[j], arr[i].m_data[j]);
		}
	}
	/** Componentwise maximum of the first n vectors of arr, stored in res. */
	public static void max(PdVector res, PdVector[] arr, int n) {
		for (int j = 0; j < res.m_data.length; j++) {
			res.m_data[j] = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < n; i++)
				res.m_data[j] = Math.max(res.m_data[j], arr[i].m_data[j]);
		}
	}
}
