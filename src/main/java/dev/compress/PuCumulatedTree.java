package dev.compress;

/**
* Class PuCumulatedTree is used together with PuArithmeticCoder:
* it holds a tree that allows to change a value and to compute the
* cumulated values at the same time.
* PuCumulatedTree is used by PuArithmeticCoder. There is no interaction needed. <p>
*/
//=============================================================================

	public final class PuCumulatedTree {
	/**
	 * Storage of tree for cumulated values.
	 */
	protected int		m_data[];
	/**
	 * Size of tree.
	 */
	protected int		m_size;
	/**
	 * Depth of tree.
	 */
	protected int		m_depth;

	// =========================================================
	//	CREATION
	// =========================================================

	/**
	 *  Constructor for a tree of given size.
	 */
	public PuCumulatedTree(int size) {
		int k=1;

		if(size < 0) return;
		m_size= size;
		m_depth= m_size;
		if(m_depth > 2) {
			k= 1;
			do{
				// The shift applies after k-1, so m_depth becomes the bit length of size-1: size 5
				// gives 3. Sizes up to 2 keep depth equal to size.
				if((m_size - 1) >> k - 1 != 0)
					m_depth= k;
			}	while(++(k) < 32);
		}
		m_data= new int[size];
	}

	// =========================================
	// QUERIES
	// =========================================
	//

	/**
	 * Return sum of all values.
	 */
	public int getTotalSum(){
		return(m_data[0]);
	}

	/**
	 * Get index of value at location given value.
	 */
	public int getIndex(int stop) {

		int cum, i, d, j;

		// stop is a 1-based count, and one above the total yields m_size.
		if(stop > m_data[0]) return m_size;
		i = 0;
		cum = 0;
		j= 1 << (m_depth - 1);
		do {d = i | j;
			if(d < m_size)
				cum = m_data[d];
			else
				cum = 0;
			if(stop > m_data[0] - cum)
				i= i | j;
			else
				stop += cum;
			j = j >>> 1;
		}	while(j != 0);
		return i;
	}

	/**
	 * Get cumulated value of a symbol.
	 */
	public int getCumulatedValue(int symbol) {
		int d,i,cum;
		if(symbol < 0) return 0;
		if(symbol >= m_size) return m_data[0];
		i = 0;
		cum = m_data[0];
		// Returns the sum of values 0..symbol inclusive, taking the right-hand subtrees off the
		// total. For size 8 and symbol 5, that is the total minus node 6.
		do {d= 1 << i;
			if((symbol & d) != 0)
				symbol ^= d;
			else if(symbol + d < m_size)
				cum -= m_data[symbol + d];
			i= i+1;
		}	while(i<m_depth);
		return cum;
	}

	/**
	 * Get current value mapped  to given symbol.
	 */
	public int getValue(int symbol) {
		if(symbol < 0 || symbol >= m_size) return 0;
		int value, j, i;
		i= 0;
		value = m_data[symbol];
		do {j= 1 << i;
			if((symbol & j)!=0) return(value);
			if(symbol+j < m_size) value = value - m_data[symbol+j];
			i= i+1;
		}	while(i<m_depth);
		return(value);
	}

	// ========================================
	// MODIFY
	// ========================================

	/**
	 * Initialize a value range with constant values.
	 */
	public void setConstant(int C) {
		int i;
		for(i=0; i<m_size; i++)
			m_data[i]=0;
		// Values are added one by one, so node 0 ends at size*C.
		for(i=0; i<m_size; i++)
			changeValue(i, C);
	}

	/**
	 * Track changes of one value. Changes for an index
	 * are added to current value.
	 */
	public void changeValue(int pos, int delta) {
		if(pos < 0 || pos >= m_size) return;
		// Node 0 holds the total. A node q>0 holds indices q..q+lowbit(q)-1, so an update touches
		// pos and each prefix left after clearing its set bits from the lowest. For size 8, index
		// 7 updates nodes 7, 6, 4 and 0.
		m_data[0]= m_data[0] + delta;
		for(int i=0; i<m_depth; i++) {
			int j;
			if((pos & 1<<i) != 0) {
				m_data[pos] += delta;
				j= 1 << i;
				pos = pos ^ j;
			}
		}
	}

	}

//===== END OF CLASS ==========================================================
