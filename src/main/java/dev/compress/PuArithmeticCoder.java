/*
 * Compresses integer arrays with an adaptive arithmetic coder whose symbol frequencies live in a
 * PuCumulatedTree, and builds vector, color, texture and long-array codecs on top of it. The
 * integer path is encode(int[],int,boolean): it writes the array's minimum and value range as
 * header bytes, codes every value minus that minimum with a model that starts each symbol at count
 * 1 and adjusts counts as it goes, then appends an end symbol and flushes. decode(byte[],boolean)
 * runs the same model updates in the same order to recover the values. Multi-array methods split
 * data into planes, encode each plane separately and concatenate the results; decodeArray walks
 * those segments back in order. All coding state sits in instance fields, so one instance codes
 * one stream at a time.
 */
package dev.compress;

import java.awt.Color;

import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public final class PuArithmeticCoder {

	/**
	 * Init member variables.
	 */
	protected int m_low;
	/**
	 * Together with m_low, bounds the current coding interval as 31-bit values; bit 30
	 * (0x40000000) is the top digit that gets shifted out.
	 */
	protected int m_high;
	/**
	 * Decoder only: a 31-bit window of input bits compared against the interval to pick the next
	 * symbol.
	 */
	protected int m_code;
	/**
	 * While encoding, the number of stream bytes used so far; while decoding, the number of bytes
	 * fetched, including bytes that inputBit reads ahead.
	 */
	protected int m_streamBytes;
	protected byte m_stream[];
	/**
	 * Count of pending opposite bits to emit once the interval no longer straddles the midpoint.
	 */
	protected int m_underflowBits;
	protected PuCumulatedTree m_codingModel;
	/**
	 * Bit within the current output byte that outputBit writes next; 0 means a new byte must be
	 * started.
	 */
	protected int m_currentMask;
	/**
	 * Bits still unread in the current input byte; 0 makes inputBit advance to the next byte.
	 */
	protected int m_inputBitsLeft;
	/**
	 * When true, decode continues from the current m_streamBytes instead of restarting at byte 0,
	 * so concatenated segments can be read one after another.
	 */
	protected boolean m_bDecodeArray= false;


	// =========================================================
	//		TEXTURE ENCODING
	// =========================================================


	/**
	 * Encode texture coordinates, relative to their parents where a parent exists.
	 */
	public byte[] encodeTextures(int[] parent, int[] indexBuffer, PdVector[] texLocBuf, int precision)	{
		if(parent == null || indexBuffer == null || texLocBuf == null) return null;
		PdVector[] array = new PdVector[parent.length];
		for(int i=0; i<parent.length; i++) {
			// A child stores its offset from its parent; a root stores its absolute location.
			// decodeTextures restores children in index order, so a parent index must be lower
			// than its child's.
			if(parent[i] >=0)
				array[i]= PdVector.subNew(texLocBuf[indexBuffer[i]], texLocBuf[indexBuffer[parent[i]]]);
			else
				array[i]= texLocBuf[indexBuffer[i]];
		}
		// With acceptAllZero false, a set whose quantized components are all zero yields null.
		byte[] code=PdVectorEncode(array, precision, false);
		return code;
	}

	// =========================================================
	//		CHECK
	// =========================================================

	/**
	 * Approximate natural logarithm of n factorial (Stirling formula).
	 */
	private static double logFactorial(double n) {
		if(n==0 || n== 1)
			return 0;
		if(n==2)
			return Math.log(2.0);
		// The constants are 1/12 and ln(sqrt(2π)). For n=3 this gives 1.7917, against ln 6 =
		// 1.7918.
		return (n+0.5)*Math.log(n)-n+0.08333333333333333/n + 0.9189385332046728;
	}
	/**
	 * Estimate number of bits used for compression.
	 */
	public static double computeCompressedSize(int[] value) {

		double out=0.;
		int count=0;
		// nMin and nMax become the lowest and highest bins with a nonzero count.
		int nMin= Integer.MAX_VALUE;
		int nMax= Integer.MIN_VALUE;
		for(int i=0; i<value.length; i++) {
			count+=value[i];
			if(value[i]>0) {
				if(i<nMin)
					nMin=i;
				nMax=i;
			}
		}

		// This is the natural-log cost of coding count symbols with an adaptive model over K+1
		// symbols (K=nMax-nMin+1), each starting at 1, without the end symbol. For {2,0,1}:
		// ln(6!/(3!·2!)) = ln 60, which the next lines turn into about 5.9 bits.
		out= logFactorial(nMax-nMin+1+count) - logFactorial(nMax-nMin+1);
		for(int i=0; i<value.length; i++)	{
			if(value[i]>0)
				out-=logFactorial(value[i]);
		}
		out/=Math.log(2.0);
		return out;
	}
	/**
	 * Builds a histogram shifted by the minimum value, then estimates the cost as above.
	 */
	public static double computeCompressedSize(PiVector data) {
		int min= data.min();
		int size= data.max()-min+1;
		int[] stat= new int[size];
		for(int i=0; i<data.getSize(); i++)
			stat[data.m_data[i]-min]++;
		return computeCompressedSize(stat);
	}

	/**
	 * Test encoding and decoding of random long values.
	 */
	public void testLong() {
		int dim= 3;
		long[][] array= new long[10][dim];
		for(int i=0; i<array.length; i++)
			for(int j=0; j<dim; j++)
				array[i][j]= Double.doubleToLongBits(Math.random()) >>> i*7;
		long[][] decomp_array= decodeLongArray(encode(array));
		for(int i=0; i<array.length; i++)
			for(int j=0; j<dim; j++) {
				PsDebug.message("1: "+array[i][j]);
				PsDebug.message("2: "+decomp_array[i][j]);
				PsDebug.message("");
			}
	}

	// =========================================================
	//		UTILITY METHODS AND GENERAL FUNCTIONS
	// =========================================================

	/**
	 * Output one bit to stream of encoded data.
	 */
	private void outputBit(int bit) {

		if(m_currentMask==0) {
			m_currentMask=128;
			m_streamBytes++;
			// The buffer grows by doubling, to at least 256 bytes. New arrays start at zero, so
			// only 1 bits need to be ORed in.
			if(m_streamBytes== m_stream.length) {
				byte[] h= new byte[Math.max(2*m_streamBytes, 256)];
				System.arraycopy(m_stream, 0, h, 0, m_stream.length);
				m_stream= h;
			}
		}
		if(bit!=0) m_stream[m_streamBytes-1] |= m_currentMask;
		m_currentMask>>=1;
	}


	/**
	 * Core method of arithmetic decoding: input one bit of encoded bitstream.
	 * Return input bit or 0 if end of bitstrem is reached.
	 */
	private int inputBit() {
		int bit;
		if(m_inputBitsLeft==0) {
			m_inputBitsLeft=8;
			m_streamBytes++;
		}
		m_inputBitsLeft--;
		// Reading past the end yields 0 bits, which lets the decoder keep filling its 31-bit
		// window after the real data runs out.
		if(m_streamBytes > m_stream.length) return 0;
		bit= (m_stream[m_streamBytes-1] >> m_inputBitsLeft) & 1;
		return bit;
	}

	/**
	 * Remove symbol from encoding range and eventually remove some decoding bits.
	 */
	private void removeSymbolFromStream(int symbol) {
		updateRange(symbol);
		// This normalization must mirror encodeSymbol step for step, or decoder and encoder
		// intervals drift apart.
		while( ((m_low & 0x40000000) == (m_high & 0x40000000)) || ((m_low & 0x20000000) != 0 && (m_high & 0x20000000)==0) ) {
			if((m_low & 0x40000000) == (m_high & 0x40000000)) {
				// just drop top bit
			}
			else if((m_low & 0x20000000) != 0 && (m_high & 0x20000000)==0) {
				// Underflow case: flipping bit 29 in code, low and high shifts all three by a
				// quarter of the range, the same mapping the encoder applies before it counts a
				// pending bit.
				m_code ^= 0x20000000;
				m_low &= 0x1fffffff;
				m_high |= 0x20000000;
			}
			else
				return;
			// Each shift drops the settled top digit and pulls one new input bit into m_code.
			m_low <<= 1; m_low &= 0x7fffffff;
			m_high <<= 1; m_high &= 0x7fffffff; m_high |= 1;
			m_code <<= 1; m_code &= 0x7fffffff;
			m_code += inputBit();
		}
	}

	/**
	 * Write encoded integer values to output stream.
	 */
	private void encodeBounds(int offset, int maxValue) {
		// encode offset
		if(offset>-128 && offset<128) {
			// Values in -127..127 take a single signed byte. Anything else takes escape byte 0x80
			// and four big-endian bytes, e.g. 300 becomes 80 00 00 01 2C. decode tests for this
			// escape as -128.
			m_stream[m_streamBytes++]= (byte)offset;
		}
		else {
			m_stream[m_streamBytes++]= (byte)0x80;
			m_stream[m_streamBytes++]= (byte)((offset >> 24) & 255);
			m_stream[m_streamBytes++]= (byte)((offset >> 16) & 255);
			m_stream[m_streamBytes++]= (byte)((offset >> 8) & 255);
			m_stream[m_streamBytes++]= (byte)(offset & 255);
		}

		// encode maxValue
		if(maxValue>-128 && maxValue<128) {
			m_stream[m_streamBytes++]= (byte)maxValue;
		}
		else {
			m_stream[m_streamBytes++]= (byte)0x80;
			m_stream[m_streamBytes++]= (byte)((maxValue >> 24) & 255);
			m_stream[m_streamBytes++]= (byte)((maxValue >> 16) & 255);
			m_stream[m_streamBytes++]= (byte)((maxValue >> 8) & 255);
			m_stream[m_streamBytes++]= (byte)(maxValue & 255);
		}
	}

	/**
	 * Narrow the coding range to the interval of the given symbol.
	 */
	private void updateRange(int symbol) {
		long  range, total, cCum, pCum;
		// Long arithmetic is needed because range can reach 2^31 and is multiplied by the
		// cumulative counts.
		range = (long)(m_high - m_low) + 1;
		cCum= m_codingModel.getCumulatedValue(symbol);
		pCum= m_codingModel.getCumulatedValue(symbol-1);
		total= m_codingModel.getTotalSum();
		// m_high must be set before m_low, because both use the old m_low. Example: low 0, range
		// 2^31, total 4, pCum 1, cCum 2 gives high 2^30-1 and low 2^29.
		m_high = (int)(m_low + range*cCum/total - 1);
		m_low  = (int)(m_low + range*pCum/total);
	}

	/**
	 * Encode one symbol and eventually modify encoding range and
	 * write encoding bits.
	 */
	private void encodeSymbol(int symbol) {
		// The symbol occupies the counts [pCum, cCum) out of total: getCumulatedValue(symbol) sums
		// counts 0..symbol, and for symbol-1 = -1 it returns 0.
		updateRange(symbol);
		// check whether first digit of low and high are equal
		while(true) {
			// If low and high agree in bit 30, that digit is final and is written. Any pending
			// underflow bits follow it as the opposite digit.
			if((m_low & 0x40000000) == (m_high & 0x40000000)) {
				// write digit
				outputBit(m_high & 0x40000000);
				while(m_underflowBits>0) {
					m_underflowBits--;
					outputBit(~m_high & 0x40000000);
				}
			}
			else if((m_low & 0x20000000) != 0 && (m_high & 0x20000000)==0) {
				// Low is 01... and high is 10...: the interval straddles the midpoint. It is
				// widened around the middle and one more opposite bit is deferred.
				m_underflowBits++;
				m_low &= 0x1fffffff;
				m_high |= 0x20000000;
			}
			else
				return;
			// shift 0 in for low, 1 for high
			m_low <<= 1;   m_low &= 0x7fffffff;
			// Low takes in a 0 and high a 1, both masked to 31 bits, so high-low stays positive.
			m_high <<= 1; m_high &= 0x7fffffff; m_high |= 1;
		}
	}

	/**
	 * Return a measure of current position in code range.
	 */
	private int getCurrentCount() {
		long range;
		range = (long)(m_high - m_low) + 1;
		// This inverts updateRange's scaling and yields a count in [pCum, cCum) of the symbol
		// whose interval contains m_code.
		return (int)((((long)(m_code - m_low) + 1) * m_codingModel.getTotalSum() - 1) / range);
	}

	/**
	 * Finish encoding.
	 */
	private void flushEncoder() {
		// Writes bit 29 of low, then m_underflowBits+1 opposite bits (the post-decrement makes it
		// one more), enough to pin a value inside the final interval.
		outputBit(m_low & 0x20000000);
		while(m_underflowBits-- >= 0)
			outputBit(~m_low & 0x20000000);
	}

	/**
	 * Get exponent of double value.
	 */
	private static int getExponent(double value) {
		 // Shift binds tighter than &, so this is the 11-bit biased exponent field; 1.0 gives
		 // 1023.
		 return (int)(Double.doubleToLongBits(value) >> 52 & 2047);
	}


	// =========================================================
	//		PUBLIC CLASS METHODS FOR CELL ENCODING
	// =========================================================
	/**
	 * Compute and return recommended exponent for PdVector arrays to be encoded. <br>
	 * max (x,y) or max (x,y,z).
	 */
	public static int[] getBoxMaxExponent(PdVector boundVec[], int dim) {
		int maxExp[]= new int[dim];
		int exp_counter= 0;
		// With no box, each coordinate gets exponent 1023, the exponent of values in [1,2).
		if(boundVec == null) {
			for(exp_counter= 0;exp_counter < dim;exp_counter++)
				maxExp[exp_counter]= 1023;
			return maxExp;
		}
		for(exp_counter= 0; exp_counter < dim; exp_counter++)
			maxExp[exp_counter]= Math.max(getExponent(boundVec[0].m_data[exp_counter]), getExponent(boundVec[1].m_data[exp_counter]));
		return maxExp;
	}

	/**
	 * Encode array of 3D/2D PdVector objects.
	 * In this implementation we code IEEE double representation directly.
	 **/
	public byte[] PdVectorEncode(PdVector texLoc_array[], int precision, boolean acceptAllZero) {
		return PdVectorEncode(texLoc_array, null, precision, acceptAllZero);
	}

	/**
	 * Encode array of 3D/2D PdVector objects.
	 * In this implementation we code IEEE double representation directly.
	 **/
	public byte[] PdVectorEncode(PdVector texLoc_array[], PdVector boundVec[], int precision, boolean acceptAllZero) {
		if(texLoc_array==null || texLoc_array.length==0) return null;
		int dim=texLoc_array[0].getSize(), exp_counter;
		int vec_size= texLoc_array.length;
		int maxExp[] = getBoxMaxExponent(boundVec, dim);
		int expTex;
		int value[][]=new int[8*dim][vec_size];
		int expWidth[]=new int[8*dim];
		int allZero = 1;
		long intRep, maskLength;

		for(int i=0; i<vec_size; i++)
			for(exp_counter= 0; exp_counter < dim; exp_counter++) {
				expTex = getExponent(texLoc_array[i].m_data[exp_counter]);
				intRep = Double.doubleToLongBits(texLoc_array[i].m_data[exp_counter]);
				if(precision != 0) {
					// maskLength is the number of low bits to clear so that precision is relative
					// to the box's largest exponent. With maxExp 1023 and precision 10, 0.25
					// (exponent 1021) clears 43 bits and 1.5 clears 41.
					maskLength = 52 - precision + maxExp[exp_counter] - expTex - 1;
					// A negative maskLength keeps the value exact. Above 52 the whole value, sign
					// and exponent included, becomes 0. precision 0 skips quantization entirely.
					if(maskLength >= 0) {
						if(maskLength <= 52)
							intRep &= 0xffffffffffffffffL << maskLength;
						else
							intRep = 0;
					}
				}

				allZero &= intRep==0 ? 1 : 0;
				// Each coordinate splits into 8 planes: sign (1 bit), exponent (11), four 8-bit
				// and two 10-bit mantissa slices, 52 mantissa bits in all.
				value[8*exp_counter  ][i]=(int)(intRep >> 63) & 1;
				value[8*exp_counter+1][i]=(int)(intRep >> 52) & 2047;
				value[8*exp_counter+2][i]=(int)(intRep >> 44) & 255;
				value[8*exp_counter+3][i]=(int)(intRep >> 36) & 255;
				value[8*exp_counter+4][i]=(int)(intRep >> 28) & 255;
				value[8*exp_counter+5][i]=(int)(intRep >> 20) & 255;
				value[8*exp_counter+6][i]=(int)(intRep >> 10) & 1023;
				value[8*exp_counter+7][i]=(int)(intRep) & 1023;
				// Exponents below 1024 drop by one and 0 wraps to 1023. Zeros then sit next to
				// exponents near 1023: 1022, 1023 and 0 become 1021, 1022 and 1023, a range of 3
				// instead of 1024.
				if(value[8*exp_counter+1][i] < 1024) value[8*exp_counter+1][i]--;
				if(value[8*exp_counter+1][i] == -1)  value[8*exp_counter+1][i]=1023;
			}
		// allZero stays 1 only if every quantized bit pattern was 0.
		if(allZero!=0 && !acceptAllZero) {
			return null;
		}
		for(int i=0; i<8*dim; i++) expWidth[i]=vec_size;
		return encode(value, expWidth);
	}


	/**
	 * Encode array of colors, relative to their parents where a parent exists.
	 */
	public  byte[] encodeColors(int parent[], int[] indexBuf, Color colBuf[], int precision) {
		if(parent==null || indexBuf==null || colBuf==null) return null;
		int color_counter, exp_counter;
		int symbols[][]= new int[3][];
		int expWidth[]= new int[3];
		int binAnd;
		// A precision up to 12 clears two low bits per channel, up to 16 clears one, and higher
		// keeps all eight. The 0x00 top byte drops alpha.
		if(precision <= 12)
			binAnd= 0x00fcfcfc;
		else if(precision <= 16)
			binAnd= 0x00fefefe;
		else
			binAnd= 0x00ffffff;
		int[] colorInt= new int[parent.length];
		for(int i=0; i<parent.length; i++) {
			colorInt[i] = colBuf[indexBuf[i]].getRGB() & binAnd;
		}
		exp_counter=0;
		do {
			// Shifts 16, 8 and 0 pick red, green and blue from getRGB. Deltas to a parent range
			// over -255..255; the encoder's offset absorbs negatives.
			int shift = 16 - exp_counter*8;
			symbols[exp_counter]= new int[parent.length];
			for(color_counter=0; color_counter<parent.length; color_counter++) {
				if(parent[color_counter]>=0)
					symbols[exp_counter][color_counter] = ((colorInt[color_counter] >> shift) & 255) - ((colorInt[parent[color_counter]] >> shift) & 255);
				else
					symbols[exp_counter][color_counter] = (colorInt[color_counter] >> shift) & 255;
			}
		}	while(++exp_counter<3);
		for(int i=0; i<3; i++) expWidth[i]=parent.length;
		byte[] code= encode(symbols, expWidth);
		return code;
	}
	// =========================================================
	//		PUBLIC CLASS METHODS FOR CELL DECODING
	// =========================================================

	/**
	 * Decode array of 3D/2D PdVector objects.
	 **/
	public PdVector[] PdVectorDecode(byte[] code) {
		if(code==null) return null;
		int[][] array;
		array = decodeArray(code);
		int exp_counter;
		int vec_size=  array[0].length;
		PdVector texLoc_array[]= new PdVector[vec_size];
		// Each coordinate used 8 planes, so the plane count divided by 8 is the dimension.
		int dim= (array.length)/8;
		long intRep;
		for(int i=0; i<vec_size; i++) {
			texLoc_array[i] = new PdVector(dim);
			for(exp_counter= 0;exp_counter < dim;exp_counter++) {
				// Undoes the exponent remap: 1023 goes back to 0 via -1, and other values below
				// 1024 go up by one.
				if(array[exp_counter*8+1][i] == 1023) array[exp_counter*8+1][i]=-1;
				if(array[exp_counter*8+1][i] < 1024) array[exp_counter*8+1][i]++;
				intRep = 0;
				// The long cast comes before the shift; an int shifted by 63 would be shifted by
				// 31 instead.
				intRep |=  (long)array[exp_counter*8  ][i] << 63;
				intRep |=  (long)array[exp_counter*8+1][i] << 52;
				intRep |=  (long)array[exp_counter*8+2][i] << 44;
				intRep |=  (long)array[exp_counter*8+3][i] << 36;
				intRep |=  (long)array[exp_counter*8+4][i] << 28;
				intRep |=  (long)array[exp_counter*8+5][i] << 20;
				intRep |=  (long)array[exp_counter*8+6][i] << 10;
				intRep |=  (long)array[exp_counter*8+7][i];
				texLoc_array[i].m_data[exp_counter]=Double.longBitsToDouble(intRep);
			}
		}
		return texLoc_array;
	}

	/**
	 * Decode array of texture coordinates encoded relative to their parents.
	 */
	public PdVector[] decodeTextures(int[] parent, byte[] code) {
		if(code==null || parent==null) return null;
		PdVector[] array = PdVectorDecode(code);
		// In-place addition works only if array[parent[i]] is already absolute, i.e. the parent
		// index is lower than i.
		for(int i=0; i<parent.length; i++) {
			if(parent[i]>=0)
				array[i].add(array[parent[i]]);
		}
		return array;
	}


	/**
	 * Decode array of colors encoded relative to their parents.
	 */
	public  Color[] decodeColors(int[] parent, byte[] code) {
		if(code==null || parent==null) return null;
		Color[] color_list= new Color[parent.length];
		int pixel_counter, exp_counter;
		int[][] color_array;
		color_array = decodeArray(code);
		for(exp_counter=0; exp_counter<color_array.length; exp_counter++) {
			for(pixel_counter=0; pixel_counter<color_array[exp_counter].length; pixel_counter++) {
				if(parent[pixel_counter]>=0)
					color_array[exp_counter][pixel_counter] += color_array[exp_counter][parent[pixel_counter]];
			}
		}
		for(int i=0; i<parent.length; i++) {
			// Color needs each channel in 0..255, which holds once every delta has been added to
			// an absolute parent.
			color_list[i]= new Color(color_array[0][i], color_array[1][i], color_array[2][i]);
		}
		return color_list;
	}
	// =========================================================
	//		PUBLIC BASE CLASS METHODS FOR ENCODING AND DECODING
	// =========================================================

	/**
	 * Decode multiple compressed arrays.
	 */
	public int[][] decodeArray(byte code[]) {
		int count, i;
		int[][]  array_out, temp;
		if(code==null) return null;
		m_streamBytes= 0;
		// The flag stays set across the loop so each decode call starts where the previous segment
		// ended.
		m_bDecodeArray= true;
		count =0;
		temp= new int[20][];
		// The loop stops once at most one byte remains.
		while(m_streamBytes < code.length-1) {
			if(count==temp.length) {
				array_out= new int[2*count][];
				for(i=0; i<count; i++) array_out[i]= temp[i];
				temp=array_out;
			}
			temp[count] = decode(code);
			// decode leaves m_streamBytes past the bytes that inputBit fetched ahead into its
			// 31-bit window. This steps back (29+m_inputBitsLeft)/8 bytes: 3 when no bits are
			// left, 4 when three are.
			m_streamBytes-= (29+m_inputBitsLeft)/8;
			count++;
		}
		array_out= new int[count][];
		for(i=0; i<count; i++) array_out[i]= temp[i];
		m_bDecodeArray= false;
		return array_out;
	}



	/**
	 * Encode 2D array.
	 */
	public byte[] encode(int symbols[][], int expWidth[]) {
		if(symbols==null) return null;
		int count, i;
		byte[] code, buf[]= new byte[symbols.length][];
		count=0;
		// Each row gets its own header, model and end symbol, which makes every segment
		// self-delimiting for decodeArray.
		for(i=0; i<symbols.length; i++) {
			buf[i]= encode(symbols[i], expWidth[i]);
			if(buf[i]==null) return null;
			count+= buf[i].length;
		}
		code= new byte[count];
		count=0;
		for(i=0; i<symbols.length; i++) {
			System.arraycopy(buf[i], 0, code, count, buf[i].length);
			count+= buf[i].length;
		}
		return code;
	}

	/**
	 * Base class method for compression.
	 */
	public byte[] encode(long[][] array) {
		if(array==null) return null;
		if(array[0]==null) {
			PsDebug.warning("Message array contains null entries.");
			return null;
		}
		// All rows must be non-null and equally long; otherwise the method warns and returns null.
		int expWidth= array[0].length;
		int symbols= array.length;
		for(int i=0; i<symbols; i++) {
			if(array[i]==null || expWidth != array[i].length) {
				PsDebug.warning("Message array contains null entries or has different lengths.");
				return null;
			}
		}
		int[][] temp_array= new int[8*expWidth][array.length];

		for(int sym=0; sym<symbols; sym++) {
			for(int exp=0; exp<expWidth; exp++) {
				int byte_counter= 0;
				do {
					// Plane exp*8+k holds byte k (most significant first) of column exp across all
					// rows.
					temp_array[exp*8+byte_counter][sym]= (int)((array[sym][exp]>> (7-byte_counter)*8) & 255);
				}	while(++(byte_counter) < 8);
			}
		}

		int[]  isize_array= new int[expWidth*8];
		for(int i=0; i<expWidth*8; i++)
			isize_array[i]= array.length;
		return encode(temp_array, isize_array);
	}
	/**
	 * Encode permutations of integers between 0 and n- 1.
	 */
	public byte[] encodePermutation(int[] array, int n) {
		// After each use a value's count drops by one, so with counts starting at 1 the input must
		// hold distinct values in 0..n-1.
		return encode(array, n, true);
	}

	/**
	 * Encode integer array.
	 */
	public byte[] encode(int inputArray[], int symbols) {

		// symbols is how many leading entries to code; a negative value means the whole array.
		return encode(inputArray, symbols, false);
}

	/**
	 * Main method for integer encoding.
	 */
	private byte[] encode(int inputArray[], int vec_size, boolean isPermutation) {
		int offset= 0, maxValue= 0;
		byte[] code;
		if(inputArray== null) return null;
		// A count above the array length returns null.
		if(vec_size < 0)
			vec_size= inputArray.length;
		else if(vec_size>inputArray.length)
			return null;
		if(inputArray.length >0) {
			offset= inputArray[0];
			maxValue= inputArray[0];
			for(int i=1; i<vec_size; i++) {
				if(inputArray[i] < offset)
					offset= inputArray[i];
				if(inputArray[i] > maxValue)
					maxValue= inputArray[i];
			}
		}
		// Starting capacity covers the header (at most 10 bytes) plus one byte per value;
		// outputBit grows it beyond that.
		m_stream= new byte[100+vec_size];
		m_streamBytes=0;
		maxValue-= offset;
		encodeBounds(offset, maxValue);
		// Symbols 0..maxValue are data and maxValue+1 marks the end. For {5,7,5}: offset 5,
		// maxValue 2, header bytes 5 and 2, four symbols each with count 1, coded as 0, 2, 0, then
		// 3.
		m_codingModel= new PuCumulatedTree(maxValue+2);
		m_codingModel.setConstant(1);
		m_low = 0;
		m_high= Integer.MAX_VALUE;
		m_underflowBits= 0;
		m_currentMask=0;

		if(isPermutation)
			for(int i=0; i<vec_size; i++) {
				int stop= inputArray[i]-offset;
				encodeSymbol(stop);
				m_codingModel.changeValue(stop,-1);
			}
		else
			for(int i=0; i<vec_size; i++) {
				int stop= inputArray[i]-offset;
				encodeSymbol(stop);
				m_codingModel.changeValue(stop,1);
			}
		// The end symbol is what tells the decoder to stop, since no length is stored.
		encodeSymbol(maxValue+1);
		flushEncoder();
		code= new byte[m_streamBytes];
		System.arraycopy(m_stream, 0, code, 0, m_streamBytes);
		return code;
	}


	/**
	 * Decode integer array.
	 */
	public int[] decode(byte code[]) {

		// Reads a stream written by encode(int[],int).
		return decode(code, false);

	}

	/**
	 * Base class method for decompression.
	 */
	public long[][] decodeLongArray(byte code[]) {
		long[][] decomp_array;

		int[][] array= decodeArray(code);
		if(array==null || array.length==0 || array[0]==null) return null;
		// expWidth is the length of a plane, which is the number of original rows.
		int expWidth= array[0].length;
		int dim= (array.length)/8;
		decomp_array= new long[expWidth][dim];

		for(int i=0;i < expWidth;i++)
			for(int j=0;j< dim;j++) {
				int k = 0;
				do {
				// ORs byte k back into its big-endian position; the target starts at zero.
				decomp_array[i][j] |= (long)array[j*8+k][i] << (7-k)*8;
				}	while(++(k) < 8);
			}
		return decomp_array;
	}

	/**
	 * Decode permutation of integers between 0 and n- 1.
	 */
	public int[] decodePermutation(byte code[]) {

		// Reads a stream written by encodePermutation, applying the same count decrements.
		return decode(code, true);

	}

	/**
	 * Main method for integer decoding.
	 */
	private int[] decode(byte inputArray[], boolean isPermutation) {

		int i,offset,maxValue;
		int[] out_array;
		int stop;
		PiVector array;
		if(inputArray==null) return null;
		m_stream=inputArray;
		// The output starts with room for 2 values per input byte and doubles when full.
		array= new PiVector( 2*m_stream.length );
		i=0;
		if(!m_bDecodeArray) m_streamBytes=0;
		// Header bytes are read signed, so one-byte values keep their sign and -128 signals the
		// four-byte escape.
		offset= m_stream[m_streamBytes++];
		if(offset == -128)  // check escape sequence
			offset= ((m_stream[m_streamBytes++] & 0xff) << 24 ) | ((m_stream[m_streamBytes++] & 0xff) << 16) | ((m_stream[m_streamBytes++] & 0xff) << 8) | (m_stream[m_streamBytes++] & 0xff);
		maxValue = m_stream[m_streamBytes++];
		if(maxValue == -128) // check escape sequence
			maxValue = ((m_stream[m_streamBytes++] & 0xff) << 24 ) | ((m_stream[m_streamBytes++] & 0xff) << 16) | ((m_stream[m_streamBytes++] & 0xff) << 8) | (m_stream[m_streamBytes++] & 0xff);

		m_codingModel= new PuCumulatedTree(maxValue+2);
		m_codingModel.setConstant(1);
		m_low = 0;
		m_high= Integer.MAX_VALUE;
		m_currentMask=0;
		m_inputBitsLeft= 0;
		m_code=0;
		i=0;
		// Primes m_code with the first 31 bits, the same width as m_low and m_high.
		do {m_code <<= 1; m_code |= inputBit();
		}	while(++(i) < 31);
		i=0;
		if(isPermutation) {
			 do {stop = getCurrentCount();
				 // getIndex maps count+1 to the symbol whose cumulative range contains it.
				 stop = m_codingModel.getIndex(stop + 1);
				 removeSymbolFromStream(stop);
				 // A symbol above maxValue is the end marker; it is removed from the stream first,
				 // so decodeArray's rewind sees the same position the encoder ended at.
				 if(stop > maxValue) break;
				 if(array.getSize() == i) array.setSize(2*array.m_data.length);
				 array.setEntry(i,stop);
				 m_codingModel.changeValue(stop,-1);
				 i++;
			 }	while(true);
		}
		else {
			 do {stop = getCurrentCount();
				 stop= m_codingModel.getIndex(stop+1);
				 removeSymbolFromStream(stop);
				 if(stop > maxValue) break;
				 if(array.getSize() == i) array.setSize(2*array.m_data.length);
				 array.setEntry(i,stop);
				 // Counts must change exactly as in encode, or the next symbol's interval would
				 // differ.
				 m_codingModel.changeValue(stop,1);
				 i++;
			 }	while(true);
		}
		out_array= new int[i];
		System.arraycopy(array.m_data, 0, out_array, 0, out_array.length);

		// The header's offset turns zero-based symbols back into the original values.
		for(i=0; i< out_array.length; i++) out_array[i] += offset;
		return out_array;
	}

	/**
	 * Entropy estimation for comparison with theoretical results.
	 */
	 public static double computeEntropy(PiVector data) {
		 // Returns total information in bits: (sum·ln sum − Σ c·ln c)/ln 2. For {0,0,1} that is (3
		 // ln 3 − 2 ln 2)/ln 2, about 2.75 bits.
		 double entropy=0.;
		 int sum=0;
		 int nMin, nMax;
		 int[] stat;

		 nMin = data.min();
		 nMax= data.max();
		 stat= new int[nMax-nMin+1];

		 for(int i=0; i<data.getSize(); i++)
			 stat[data.m_data[i]-nMin]++;

		 for(int i=nMin; i<=nMax; i++) {
			 sum+=stat[i-nMin];
			 if(stat[i-nMin]>0)
				 entropy-= stat[i-nMin]*Math.log(stat[i-nMin]);
		 }
		 if(sum>0)
			 entropy+= sum*Math.log(sum);
		 entropy/= Math.log(2.0);
		 return entropy;
	 }
}
