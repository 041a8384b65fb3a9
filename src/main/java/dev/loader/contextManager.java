package dev.loader;

/**
 * Each adaptive context has two tables. m_symbolCount holds per-symbol counts, with symbol 0 as
 * the escape. m_cumulativeCount[i] is the sum of the counts from symbol i to the end, so index 0
 * holds the context total.
 */
class contextManager
{
/*
--------------------------------------------------------------------------------

  Description:	Frequency allocation for arithmetic coding.

  Contexts below m_staticFull (except context 0) use adaptive frequency
  tables; context 0 and contexts from m_staticFull on are static models.

--------------------------------------------------------------------------------
*/

/*
 * An array of arrays to hold the frequency values
 */
	private int m_symbolCount[][];

/*
 * An array of arrays to hold the cumulative frequency values
 */
	private int m_cumulativeCount[][];

	// Escape is static context 0

	public static final int m_staticFull         = 1024;

/*
 * Symbols from this value on are not added to a histogram
 */
	public static final int m_maximumSymbolInHistogram		= 65535;

	/**
	 * Growth margin: a table that must hold symbol v is reallocated with v+32 slots, so slightly
	 * larger symbols fit without another copy.
	 */
	public static final int m_arraySizeIncr       = 32;
	
/*
 * Total frequency at which the frequencies of a context are halved
 */
	public static final int m_elephant		= 8191;		

public contextManager()
{
	// Only contexts below 1024 get a slot. Tables are created lazily in addSymbol, and a null
	// table means only the escape (weight 1) exists.
	m_symbolCount = new int[m_staticFull][];
	m_cumulativeCount = new int[m_staticFull][];
}
	

	
////////////////////////////////////////////////////////////////////////// 
/*
-------------------------------------------------------------------------------
 Purpose: 
   Get the starting cumulative frequency for a given symbol

 Inputs:
  context - context
  value  - the index of the symbol being encoded

 Outputs:
  int - cumulative frequency for symbol's chance

 Side Effects:
  None
-------------------------------------------------------------------------------
*/
public int getCumulativeSymbolFrequency( int context, int value )
{


	// In static models every symbol has weight 1, so the stored symbol v+1 starts at v.
	int ret = value-1;

	// static models keep value-1
	if ( (context < m_staticFull) && context != 0 )
	{
		ret = 0;

		if ( m_cumulativeCount[context] != null )
		{
			if( value < m_cumulativeCount[context].length )
			{
				// The total minus the tail from value gives the sum of the counts of the symbols
				// below value. For counts {2,0,1} the tails are {3,1,1}, and value 2 gives 3-1=2.
				ret = m_cumulativeCount[context][0]-m_cumulativeCount[context][value];
			}
			else
			{
				// Every symbol in the table lies below value, so the range starts at the total.
				ret = m_cumulativeCount[context][0];
			}
		}
	}

	return ret;


}

////////////////////////////////////////////////////////////////////////// 
/*
-------------------------------------------------------------------------------
 Purpose: 
  Get the total frequency for the context distribution

 Inputs:
  context - context index used to index the list of models

 Outputs:
  int - total of the symbol frequencies

 Side Effects:
  None
-------------------------------------------------------------------------------
*/
public int getTotalSymbolFrequency( int context)
{


	int ret;

	
	if ( ( context >= m_staticFull ) || ( context == 0 ) )
	{
// no frequency table for static models
		switch( context )
		{
			// Escape is static context 0
			case 0:
			ret = 256;
			break;

			default:
			// The total is context-1024, which is the symbol count the encoder passed as
			// held_context. Context 1280 gives 256.
			ret = context-m_staticFull;
			break;
		}

	}
	else
	{
		// With no table only the escape exists, with weight 1, matching getSymbolFrequency for
		// value 0.
		ret = 1;

		if ( m_cumulativeCount[context] != null )
		{
			ret = m_cumulativeCount[context][0];
		}
	}
	
	return ret;

}

////////////////////////////////////////////////////////////////////////// 
/*
-------------------------------------------------------------------------------
 Purpose: 
  Get the symbol assigned to the given frequency

 Inputs:
  context - context index used to index the list of models
  frequency - frequency we are looking for

 Outputs:
  int - symbol assigned to the given frequency

 Side Effects:
  None
-------------------------------------------------------------------------------
*/
public int getSymbolFromFrequency( int context, int frequency )
{
	int result = 0;
	int i=0;

	if ( ( context >= m_staticFull ) || ( context == 0 ) )
	{
		// no frequency table for static models
		result = frequency+1;
	}
	else
	{
		result = 0;

		if (    ( frequency == 0 )
			|| ( m_cumulativeCount[context] == null )
			|| ( m_cumulativeCount[context][0] < frequency ) )
		{
			/*
			Zero frequency, no table for the context or a frequency
			above the total all give symbol 0
			*/

			result = 0;		
		}
		else
		{
			// Linear scan that keeps the last symbol whose start is not above frequency.
			for ( i=0; ( i<m_cumulativeCount[context].length ) && ( getCumulativeSymbolFrequency( context,i ) <= frequency ); i++ )
			{
				result = i;
			}
		}
	}

	return result;

}

////////////////////////////////////////////////////////////////////////// 
/*
-------------------------------------------------------------------------------
 Purpose: 
  Get the frequency assigned to the given symbol

 Inputs:
  context - context index used to index the list of models
  value - symbol we are looking for

 Outputs:
  int - frequency assigned to the given symbol

 Side Effects:
  None
-------------------------------------------------------------------------------
*/
public int getSymbolFrequency( int context, int value )
{
	int result;

	if ( ( context >= m_staticFull ) || ( context == 0 ) )
	{
		result = 1;
	}
	else
	{
		result = 0;

		if (
			   ( m_symbolCount[context] != null )
			&& (value < m_symbolCount[context].length) 
			) 
		{
			result = m_symbolCount[context][value];
		}
		else if( value == 0 )
		{
			// With no table, or a symbol past its end, only the escape has weight 1. A 0 here
			// makes the encoder escape.
			result = 1;    // escape symbol
		}
	}

	return result;
}


/*-------------------------------------------------------------------
 Add one occurrence of the symbol to the frequency tables of the context
-------------------------------------------------------------------*/
public void addSymbol( int context, int value )
{
	// Static contexts and symbols of 65535 or more are never counted.
	if ( (value < m_maximumSymbolInHistogram) && ( context < m_staticFull ) && ( context != 0 ) )
	{
		int tmpCumulativeCount[ ] = m_cumulativeCount[context];
		int tmpSymbolCount[ ] = m_symbolCount[context];

		if ( (tmpCumulativeCount == null) || (tmpCumulativeCount.length <= value) )
		{
			// allocate or grow the count arrays
			tmpCumulativeCount = new int[value+m_arraySizeIncr];
			tmpSymbolCount = new int[value+m_arraySizeIncr];

		if ( tmpCumulativeCount == null )
			{

				return;
			}
			if ( tmpSymbolCount == null )
			{

				return;
			}

			if ( m_cumulativeCount[context] == null )
			{

				m_cumulativeCount[context] = tmpCumulativeCount;
				// A new table starts with the escape weighted 1, so the total is never 0.
				m_cumulativeCount[context][0] = 1;

				m_symbolCount[context] = tmpSymbolCount;
				m_symbolCount[context][0] = 1;

				for( int i=1; i<m_symbolCount[context].length; i++ )
				{
					m_symbolCount[context][i] = 0;
					m_cumulativeCount[context][i] = 0;
				}	
			}
			else
			{
				// Copy the old counts. The new slots stay 0, so the old tail sums remain correct.
				for( int i=0; i<m_symbolCount[context].length; i++ )
				{
					tmpSymbolCount[i] = m_symbolCount[context][i];
					tmpCumulativeCount[i] = m_cumulativeCount[context][i];
				}	
			}

			m_cumulativeCount[context] = tmpCumulativeCount;
			m_symbolCount[context] = tmpSymbolCount;
		}

		// Once the total reaches 8191, all counts are halved. This keeps totals well below the
		// quarter range of 16384. Counts of 1 drop to 0, so rare symbols must escape again.
		if ( m_cumulativeCount[context][0] >= m_elephant )
		{
			int temp = 0;
			int length = m_cumulativeCount[context].length;


			for( int i=length-1; i>=0; --i )
			{
				//halve symbol frequency and rebuild cumulative frequency
				m_symbolCount[context][i] = ( m_symbolCount[context][i]>>1 );

				temp += m_symbolCount[context][i];
				m_cumulativeCount[context][i] = temp;
			}

			// Halving can take the escape from 1 to 0. Adding 1 to it and to the total keeps the
			// escape codeable and the total consistent.
			m_symbolCount[context][0]++;
			m_cumulativeCount[context][0]++;
		}




		//update symbol frequency and cumulative frequency
		m_symbolCount[context][value]++;

		// Tail i includes symbol value for every i up to value, so each of them grows by one.
		for( int i=0; i<=value; i++ )
		{
			m_cumulativeCount[context][i]++;
		}

	}
}


};
