package dev.loader;

import jv.object.PsDebug;

/*******************************************************************
 Arithmetic decoder for 32 bit words of compressed data.
*******************************************************************/
class decoder
{

protected int m_high;
protected int m_low;
protected int m_underflowBits;
protected int m_numZeros;
protected int	m_dataLocal;      
protected int	m_dataLocalNext; 
protected int	m_dataBitOffset;  

/**
 * The coder keeps 16-bit bounds. Half is 0x8000 and quarter is 0x4000, and the not-three-quarter
 * mask keeps the low 14 bits.
 */
protected int m_halfMask = 32768;
protected int m_notHalfMask = 32767;
protected int m_quarterMask = 16384;
protected int m_notThreeQuarterMask = 16383;

  /**
   * Reverses the 4 bits of a nibble: 0x1 gives 0x8, 0x3 gives 0xc.
   */
  public static final int swap8[] = 
  {
         0x0,0x8,0x4,0xc,
         0x2,0xa,0x6,0xe,
         0x1,0x9,0x5,0xd,
         0x3,0xb,0x7,0xf
  };

  /**
   * readCount is indexed by the top nibble of low XOR high and gives the number of equal leading
   * bits: 0 gives 4, 1 gives 3, 2-3 give 2, 4-7 give 1. m_fastNotMask[n] is 65535>>n and clears
   * those bits before shifting.
   */
  public static final int readCount[] = { 4,3,2,2,1,1,1,1,0,0,0,0,0,0,0,0 };
  public static final int m_fastNotMask[] = { 65535, 32767, 16383, 8191, 4095 };
  protected boolean m_bCompressed = true;

  int [] m_input;  							
  int m_position; 						
  int m_code;  
  protected int readU8() 
  {

		// The 256-symbol static model returns v+1. Subtracting 1 undoes the encoder's offset, and
		// the swap undoes writeU8's bit reversal.
		return  ( swapBits8( readSymbol( 256 ) -1 ) );
  }
  /**
   * Java evaluates operands left to right, so the low half is read first, matching writeU32.
   */
  protected int readU32() {return ( readU16() |( readU16() << 16) );}

  protected contextManager m_cm;
  private static final boolean m_bUseContextManager = false;

  public static final int m_staticFull         = 1024;

  private int m_numEscapes = 1;

public decoder()
{

	m_high = 65535;
	m_low = 0;
	m_underflowBits = 0;
	m_numZeros = 0;
	m_dataBitOffset = 0;

	m_cm = new contextManager();

}
	

  private void getLocal()
  {
/*****************************************************************
   Updates m_dataLocal and m_dataLocalNext

*****************************************************************/
        m_dataLocal = m_input[m_position];
        if(m_position < (m_input.length - 1) )
          m_dataLocalNext = m_input[m_position+1];

  }


    protected int swapBits8(int c)
  {
/****************************************************************************
 Reverses the bit order of a byte.
****************************************************************************/
    return ( ( (c&0x1) <<7)
             | ((c&0x2) << 5)
             | ((c&0x4) << 3)
             | ((c&0x8) <<1)
             | ((c&0x10)>>1) |
             ((c&0x20)>>3)
             | ((c&0x40)>>5)
             | ((c&0x80)>>7) );
  }

/*******************************************************************
 Decode a single U16
*******************************************************************/
  protected int readU16()
  {
    return ( readU8() | (readU8() << 8) );
  }

/*******************************************************************
  Purpose:  Reads the next encoded symbol of the given context from the
     	 bitstream and rescales the m_low and m_high range.
		 A positive context is a static model with that many symbols,
		 context -1 is the adaptive zero/escape model.
*******************************************************************/
  private int readSymbol( int context )
  {
	int result = 0;

    // Reading the code advances the position, but each symbol re-reads its window from this start.
    final int startBitIndex = (m_position<<5)+m_dataBitOffset;

	// The top bit comes first, then the pending underflow bits are skipped. m_low and m_high are
	// kept with those bits removed, so the code must be too.
	m_code = readBit();
	m_dataBitOffset += m_underflowBits;

	//rollover if necessary
    while ( m_dataBitOffset >= 32 )
	{
	  m_dataBitOffset -= 32;
	  incrementPosition();
	}

	// The first bit goes to bit 15 and the next 15 bits go below it. This gives a 16-bit code
	// aligned with m_low and m_high.
	m_code <<= 15;
	m_code |= read15Bits();


	result = 0;
	// Rewind, because only the bits shifted out below are consumed.
	seekToBit( startBitIndex );

	int totalSymbolFrequency = 0;

	if(context == -1)
	{
	  // Context -1 has two symbols: the escape with weight m_numEscapes and symbol 1 with weight
	  // m_numZeros.
	  totalSymbolFrequency = (m_numZeros == 0)?1:m_numZeros+m_numEscapes;
	}
	else if(context != 0)
	{
	  totalSymbolFrequency = context;
	}

    int range =  (1 + m_high - m_low );
    int codeWithOffset = 1 + m_code - m_low;
    // Example: with low 0, high 65535, total 256 and code 0x8000, (32769*256-1)/65536 gives 128,
    // which is symbol 129.
    int value =  (( (codeWithOffset*totalSymbolFrequency) -1)/range );
    int low, freq, high;
	int newLow, newHigh;
  



	// In a static model every symbol has weight 1, so value is the symbol index directly.
	if (context > 0)
	{
	  result = value+1;
	  high = (value+1);
	  low = value;
	  freq = 1;
	}
	else if (value<m_numEscapes)
	{
	  result = 0; //escape symbol
	  low = 0;
	  high = m_numEscapes;
	  freq = m_numEscapes;
      PsDebug.message("Code Cumulated Frequency = "+value+" < numEscapes = "+m_numEscapes+" < "+totalSymbolFrequency +" -> Escape");
	}
	else
	{
	  result = 1;
	  low = m_numEscapes;
	  high = m_numZeros+low;
	  freq = m_numZeros;
	    if (value<m_numEscapes)
	    {
	      PsDebug.message("WARNING: Code Cumulated Frequency indicates ESCAPE symbol: "+value+" < "+m_numEscapes);
	    }
	    else
	    {
	      PsDebug.message(""+m_numEscapes +" <= Code Cumulated Frequency = "+value+" < "+totalSymbolFrequency);
	    }
	}

    newLow = m_low;
    newHigh = m_high;
    
    // These are the same scaling formulas as the encoder, so both sides get identical bounds.
    newHigh = newLow -1 + (range*high/totalSymbolFrequency); //scale high bound of range
    newLow = newLow + (range*low/totalSymbolFrequency);      //scale low bound of range

/*****
WARNING number of m_numZeros could overun for some models
*****/
	if( context == -1 )
	{
		// These updates mirror the encoder's addSymbol calls for the escape and for symbol 1.
		if( result != 0 )
		{
			m_numZeros++;
		}
		else
		{
			m_numEscapes++;
		}
	}



	int current, previous;
	int   current_shift;
	int previous_high, current_high;

/*****
	Shift out the leading bits that are equal in the new low and high bounds.
*****/
	current = newLow;
	previous = newHigh;


	// Fast path: shift out up to 4 equal leading bits at once.
	current_shift = current >>> 12;
	previous >>>= 12;
	current_shift ^= previous;

	current_shift = readCount[current_shift & 0xf];
	//readCount gives the number of bits that can be shifted out at once

	current = current & m_fastNotMask[ current_shift];
	previous = newHigh & m_fastNotMask[ current_shift];   //previous now holds the high bound
	  
	// shift previous and current by this number, filling low with 0s and high with 1s
	previous <<= current_shift;
	current <<= current_shift;
	

	// The vacated low bits of high are filled with ones, as in the encoder.
	previous |=  ( (1<<current_shift) - 1 );

	int previous_half = ( m_halfMask & previous );  
	int current_half = ( m_halfMask & current );



  //shift out while both top bits are 0 or both are 1
	while ( (previous_half | current_half) == 0 
		    || (previous_half
		           & current_half
		           & m_halfMask) == m_halfMask) 
	{ 
		current = ( m_notHalfMask & current ) << 1;
		previous = ( (m_notHalfMask & previous   ) << 1) | 1; 
		previous_half = ( m_halfMask & previous ); 
		current_half = ( m_halfMask & current ); 
		++current_shift;
	}


	previous_high = previous_half;
	current_high = current_half;   //we will need these later


	// After any shift, the underflow bits that followed the shifted bit in the stream are consumed
	// with it.
	if ( current_shift > 0 )
	{
		// pending underflow bits are skipped together with the shifted bits
		current_shift += m_underflowBits;
		m_underflowBits = 0;
	}

	current_half = ( m_quarterMask & current );
	previous_half = ( m_quarterMask & previous );


	int underflowCount = 0;

	//count underflow bits: low in the second quarter, high in the third quarter
	while (
			( current_half == 0x4000 )
          &&( previous_half == 0 )
		  )
	{
		// Drops bit 14 while bit 15 is set aside; it is restored further down.
		current &= m_notThreeQuarterMask;
		previous &= m_notThreeQuarterMask;

		current += current;
		previous += previous; 
		previous |= 0x01;

		// need to check current_half and previous_half
		current_half = ( m_quarterMask & current );
		previous_half = ( m_quarterMask & previous );

		underflowCount ++;
	}

	m_underflowBits += underflowCount;


	current |= current_high;
	previous |= previous_high;

	m_low = current;
	m_high = previous;


  m_dataBitOffset += current_shift;

  while (m_dataBitOffset >= 32)
  {
    m_dataBitOffset -= 32;
    incrementPosition();
  }

	return result;
  }






/*******************************************************************
  readCompressedU32  -- returns the decoded number of the given
  context. In context -1 symbol 0 is the escape, which is followed
  by the number as uncompressed 32 bits.
*******************************************************************/
 public int readCompressedU32(int context)
 {
   int result = 0;

		// Symbols are stored as value+1, so 0 means escape.
		result =  readSymbol(context);

    if ( result == 0 && context==-1 )
	{
      //read 32 bits uncompressed
		result = readU32();
		// The literal is counted under symbol 1's weight.
		m_numZeros++;
	}
    else result --;

   return result;
 }
/*******************************************************************
 Reads the next 15 bits of the bitstream in reversed bit order.
*******************************************************************/
    private int read15Bits()
  {


	//15 bits are returned as integer
	int currentVal = m_dataLocal >>> m_dataBitOffset;

	// Above offset 17 the 15 bits run into the next word. The guard also avoids a shift by 32,
	// which Java treats as 0.
	if (m_dataBitOffset > 17)
	{
	  currentVal |= (m_dataLocalNext << (32-m_dataBitOffset));
	}
	// After doubling, reversing 16 bits puts the first stream bit at bit 14 and the shifted-in 0
	// at bit 15. Stream bits 1,0,...,0 give 0x4000.
	currentVal += currentVal;  //shift left once

	/* reverse bit order */
	
	int result =  swap8[((currentVal>>>12)&0xf)] | (swap8[((currentVal>>>8)&0xf)]<<4) | (swap8[((currentVal>>>4)&0xf)]<<8) | (swap8[(currentVal&0xf)]<<12);


    m_dataBitOffset += 15;

    while (m_dataBitOffset >= 32)
    {
      m_dataBitOffset -= 32;
      incrementPosition();
    }

	return result;
  }


  private int readBit()
  {
    int result = 0;
    // Bits are stored least significant first within a word, as writeBit stores them.
    result = (m_dataLocal>>>m_dataBitOffset)&0x1;
    ++m_dataBitOffset;

    while (m_dataBitOffset >= 32)
    {
      m_dataBitOffset -= 32;
      incrementPosition();
    }

	return result;
  }



  private void seekToBit(int location)
  {
      //pos*32+dataBitOffset = bit offset

      m_position = (location>>>5);  // pos = bitOffset/32;
	  m_dataBitOffset = (location&0x1f); //m_dataBitOffset = bitOffset % 32;

      getLocal();
  }



  private void incrementPosition()
  {	
	m_position++;
    // Past the last word m_dataLocalNext is 0, so the final reads see zeros. Moving beyond the
    // last word throws.
    m_dataLocal = m_input[m_position];

	if(m_position < (m_input.length - 1) )
        m_dataLocalNext = m_input[m_position+1];
	else
        m_dataLocalNext = 0;
  }





}
