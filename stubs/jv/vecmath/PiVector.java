/* Stand-in for the host geometry library: a vector of ints. */
package jv.vecmath;

import java.util.Arrays;

public class PiVector {
	public int[] m_data;

	public PiVector() {
		this(0);
	}
	public PiVector(int size) {
		m_data = new int[size];
	}
	public PiVector(int[] data) {
		m_data = data.clone();
	}
	public int getSize() {
		return m_data.length;
	}
	public void setSize(int size) {
		m_data = Arrays.copyOf(m_data, size);
	}
	public void setEntry(int i, int value) {
		m_data[i] = value;
	}
	public void setConstant(int value) {
		Arrays.fill(m_data, value);
	}
	/** Copies v, taking its size. */
	public void copy(PiVector v) {
		m_data = v.m_data.clone();
	}
	public static PiVector copyNew(PiVector v) {
		return new PiVector(v.m_data);
	}
	/** Deep copy of the first n vectors; null stays null. */
	public static PiVector[] copyNew(PiVector[] arr, int n) {
		if (arr == null)
			return null;
		PiVector[] res = new PiVector[n];
		for (int i = 0; i < n; i++)
			res[i] = arr[i] == null ? null : copyNew(arr[i]);
		return res;
	}
	/** Index of the first entry equal to value, or -1. */
	public int getIndexOf(int value) {
		for (int i = 0; i < m_data.length; i++)
			if (m_data[i] == value)
				return i;
		return -1;
	}
	/** Replaces every entry equal to oldValue by newValue. */
	public void changeValue(int oldValue, int newValue) {
		for (int i = 0; i < m_data.length; i++)
			if (m_data[i] == oldValue)
				m_data[i] = newValue;
	}
	/** Moves entry i to position i+k, cyclically. */
	public void shift(int k) {
		int n = m_data.length;
		int[] old = m_data.clone();
		for (int i = 0; i < n; i++)
			m_data[((i + k) % n + n) % n] = old[i];
	}
	public void sort() {
		Arrays.sort(m_data);
	}
	public int min() {
		return Arrays.stream(m_data).min().getAsInt();
	}
	public int max() {
		return Arrays.stream(m_data).max().getAsInt();
	}
	public int maxAbs() {
		return Arrays.stream(m_data).map(Math::abs).max().getAsInt();
	}
	/** Index of the first smallest entry. */
	public int indexOfMin() {
		int ind = 0;
		for (int i = 1; i < m_data.length; i++)
			if (m_data[i] < m_data[ind])
				ind = i;
		return ind;
	}
	public void add(PiVector v) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] += v.m_data[i];
	}
	/** Sets this to a+b. */
	public void add(PiVector a, PiVector b) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = a.m_data[i] + b.m_data[i];
	}
	public void sub(PiVector v) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] -= v.m_data[i];
	}
	/** Sets this to a-b. */
	public void sub(PiVector a, PiVector b) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = a.m_data[i] - b.m_data[i];
	}
	/** Sets this to s*a+t*b. */
	public void blend(int s, PiVector a, int t, PiVector b) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = s * a.m_data[i] + t * b.m_data[i];
	}
	public static int dot(PiVector a, PiVector b) {
		int d = 0;
		for (int i = 0; i < a.m_data.length; i++)
			d += a.m_data[i] * b.m_data[i];
		return d;
	}
	public int sqrLength() {
		return dot(this, this);
	}
	public int sqrDist(PiVector v) {
		int d = 0;
		for (int i = 0; i < m_data.length; i++)
			d += (m_data[i] - v.m_data[i]) * (m_data[i] - v.m_data[i]);
		return d;
	}
}
