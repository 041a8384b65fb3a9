/* Stand-in for the host geometry library: number formatting. */
package jv.number;

import java.math.BigDecimal;
import java.math.MathContext;

public class PuString {
	/** The values separated by single spaces. */
	public static String toString(double[] data) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++)
			buf.append(i == 0 ? "" : " ").append(data[i]);
		return buf.toString();
	}
	/** The value rounded to the given number of significant digits, without exponent. */
	public static String doubleToString(double value, int digits) {
		return new BigDecimal(value).round(new MathContext(digits)).stripTrailingZeros().toPlainString();
	}
}
