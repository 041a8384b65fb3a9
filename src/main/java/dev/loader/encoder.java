package dev.loader;

import java.util.Vector;

/************************************************************
 Arithmetic encoder writing compressed data as 32 bit words.
**********************************************************/

class encoder
{

/**
 * Holds one Integer per completed 32-bit word.
 */
protected Vector   m_output;   //growable

protected int m_high;
protected int m_low;
protected int m_underflowBits;
protected int m_numZeros;
protected int	m_dataLocal;  //the word being filled
protected int	m_dataBitOffset;  //the bit position within that word

protected int m_halfMask = 32768;
protected int m_quarterMask = 16384;


protected contextManager m_cm;
private static final boolean m_bUseContextManager = true;

protected boolean m_bCompressed = true;

protected void writeU8(int c) 
{ 
	writeSymbol( 256, swapBits8( c  ) );
}
  public int [] getCompressedData()
  {
    int [] result = new int [m_output.size()];

    for( int i=0; i < result.length; ++i )
    {
      result[i] = ((Integer) (m_output.elementAt(i))).intValue();
    }

    return result;
  }

  protected void writeU32(int c) 
  { 

	// The low half is written first, matching readU32.
	writeU16(0xFFFF & c    ); 
	writeU16(0xFFFF &(c>>16) ); 
  }

public encoder()
{

	m_output   = new Vector();  //growable

	m_high = 65535;
	m_low = 0;
	m_underflowBits = 0;
	m_numZeros = 0;
	m_dataLocal = 0;
	m_dataBitOffset = 0;

	m_cm = new contextManager();

}

  protected int swapBits8(int c)
  {
    return ( ((c&0x1) <<7)
             | ((c&0x2) << 5)
             | ((c&0x4) << 3)
             | ((c&0x8) <<1)
             | ((c&0x10)>> 1)|((c&0x20)>> 3)|((c&0x40)>> 5)|((c&0x80)>> 7) );
  }

/*******************************************************************
 Encode a single U16
*******************************************************************/
protected void writeU16(int c) { writeU8(0xFF&c); writeU8(0xFF&(c>>8)); }

/*******************************************************************
 Encode one symbol in the model of the given context.
 Returns true if the escape symbol was written instead.
*******************************************************************/

  private boolean writeSymbol( int held_context, int symbol )
  {
    // Values are coded as v+1 so that 0 stays reserved for the escape.
    symbol += 1;

    boolean write32Bit = false;

    int   nRange = 0;
    int   nNewHigh = 0;
    int   nNewLow = 0;
	int   bit; 

	int symbolFrequency;
	int totalSymbolFrequency;
	int cumulativeSymbolFrequency;

	// Adding 1024 maps a negative context to an adaptive table (-1 to 1023) and a non-negative one
	// to a static model with held_context symbols.
	symbolFrequency = m_cm.getSymbolFrequency( held_context+contextManager.m_staticFull, symbol );
    // An unseen symbol is coded as the escape, and the caller then writes the value as a literal.
    if ( symbolFrequency == 0 )
    {
	  symbol = 0;  //escape symbol
	  symbolFrequency = m_cm.getSymbolFrequency( held_context+contextManager.m_staticFull, symbol );
    }





	totalSymbolFrequency = m_cm.getTotalSymbolFrequency( held_context+contextManager.m_staticFull );
	cumulativeSymbolFrequency = m_cm.getCumulativeSymbolFrequency( held_context+contextManager.m_staticFull, symbol );

	if (symbol == 0) {write32Bit = true;}

	// compute and scale the range for this symbol
	nRange = 1 + m_high - m_low;



    // After normalization the range is at least 16386, so totals up to 16382 give each symbol a
    // width of at least 1. The product stays within an int.
    m_high = m_low-1 + ( (nRange*(cumulativeSymbolFrequency+symbolFrequency)) / totalSymbolFrequency );  //rescale high bound
    
    m_low += ( (nRange*cumulativeSymbolFrequency) / totalSymbolFrequency);                               //rescale low bound


  // update the model of the context
  m_cm.addSymbol(held_context+contextManager.m_staticFull, symbol);


	bit = (m_low >> 15);

	// shift out bits while high and low share the top bit,
	// each written bit is followed by the pending underflow bits

	while ( ( ( m_high & m_halfMask) ^ ( m_low & m_halfMask )  ) == 0)
	{
		m_high &= ~m_halfMask;
		m_high += m_high + 1;
		writeBit (bit);

	    while (m_underflowBits > 0)
	    {
		  --m_underflowBits;
		  // Pending underflow bits are written as the opposite of the settled bit.
		  writeBit (~bit & 1);
	    }
	
		m_low &= ~m_halfMask;
	    m_low += m_low;  

		bit = (m_low >> 15);

	}


    // Low is in [0x4000,0x8000) and high is in [0x8000,0xC000). Bit 14 is removed from both and
    // only counted.
    while ((m_high & m_quarterMask) == 0
			&& (m_low & m_quarterMask) == m_quarterMask
		  )
    {
      // count an underflow bit, nothing is written yet

	  m_high &= ~m_halfMask;
	  m_high <<=1;
	  m_low <<=1;
	  m_high |= m_halfMask;
	  m_high |= 1;
	  m_low &= ~m_halfMask;
      ++m_underflowBits;
    }

	return write32Bit;

  }


/**
 * This overrides Object.finalize, so the collector may also run it on an unreachable encoder.
 */
public void finalize()
{
  // A trailing coded 0 pushes the range bits out, so the decoder's 16-bit window reads written
  // data.
  if (m_bCompressed) writeU32(0);

  // The partial word is padded with zeros until it is stored. An aligned offset adds nothing.
  while (m_dataBitOffset != 0)
  {
    writeBit(0);
  }
}

  public void writeCompressedU32( int context, int value )
  {
	  boolean write32Bit = false;

	  // This keeps static totals at or below 16382, the limit that keeps every symbol width
	  // non-zero.
	  if ( context > 16382 )
	  {
		//large contexts are written uncompressed
		writeU32( value );
		return;
	  }

	  write32Bit = writeSymbol( context, value );

	if( write32Bit )
      {
		  writeU32( value );

	    {
		  //increment symbol frequency for 32bit symbol
		  m_cm.addSymbol( context+contextManager.m_staticFull, 1+value );
	    }

      }

  }

  private void writeBit(int c)
  {
    int v = c & 1;

    // m_dataLocal is not reset after a word is stored, so the old bit must be cleared first.
    m_dataLocal &= 0xFFFFFFFF ^ (1 << m_dataBitOffset); //make ready for OR's

    m_dataLocal |= v << m_dataBitOffset;


    m_dataBitOffset ++;
    while (m_dataBitOffset >= 32)
    {
      m_dataBitOffset -= 32;
      incrementPosition();
    }
  }

  private void incrementPosition()
  {
    m_output.addElement(new Integer(m_dataLocal));

  }

}
