/*
 * Stand-in for the host geometry library: a binary min-heap of the indices 0..n-1 with int keys.
 * Ties are settled by the heap's order alone, so equal calls give equal orders whatever the
 * index values are.
 */
package jvx.util;

import java.util.Arrays;

public class PuPriorityQueue {
	private final int[] m_heap;
	private final int[] m_position;
	private final int[] m_key;
	private int m_size;

	public PuPriorityQueue(int n) {
		m_heap = new int[n];
		m_position = new int[n];
		m_key = new int[n];
		Arrays.fill(m_position, -1);
	}
	public int getHeapSize() {
		return m_size;
	}
	/** The heap array; its first getHeapSize() entries are valid. */
	public int[] getElements() {
		return m_heap;
	}
	public int getKey(int i) {
		return m_key[i];
	}
	/** Inserts index i with the key, or sets the key of i when it is queued already. */
	public void enqueue(int i, int key) {
		if (m_position[i] < 0) {
			m_heap[m_size] = i;
			m_position[i] = m_size++;
		}
		m_key[i] = key;
		down(up(m_position[i]));
	}
	/** Lowers the key of a queued index; an index not queued is left out. */
	public void decreaseKey(int i, int key) {
		if (m_position[i] < 0)
			return;
		m_key[i] = key;
		up(m_position[i]);
	}
	/** Removes and returns the index of the smallest key. */
	public int extractMin() {
		int min = m_heap[0];
		swap(0, --m_size);
		m_position[min] = -1;
		down(0);
		return min;
	}
	private int up(int p) {
		while (p > 0 && m_key[m_heap[(p - 1) / 2]] > m_key[m_heap[p]]) {
			swap(p, (p - 1) / 2);
			p = (p - 1) / 2;
		}
		return p;
	}
	private void down(int p) {
		while (true) {
			int c = 2 * p + 1;
			if (c >= m_size)
				return;
			if (c + 1 < m_size && m_key[m_heap[c + 1]] < m_key[m_heap[c]])
				c++;
			if (m_key[m_heap[c]] >= m_key[m_heap[p]])
				return;
			swap(p, c);
			p = c;
		}
	}
	private void swap(int a, int b) {
		int t = m_heap[a];
		m_heap[a] = m_heap[b];
		m_heap[b] = t;
		m_position[m_heap[a]] = a;
		m_position[m_heap[b]] = b;
	}
}
