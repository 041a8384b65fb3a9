/* Stand-in for the host geometry library: number parsing. */
package jv.number;

public class PuDouble {
	/** Parses a decimal number; throws NumberFormatException when it is none. */
	public static double parseDouble(String text) {
		return Double.parseDouble(text);
	}
}
