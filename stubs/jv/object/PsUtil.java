/* Stand-in for the host geometry library: file helpers. */
package jv.object;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PsUtil {
	/** Opens a file for reading, or returns null when it cannot be opened. */
	public static BufferedReader open(String fileName) {
		try {
			return new BufferedReader(new FileReader(fileName));
		} catch (IOException e) {
			return null;
		}
	}
	/** File name without folder and extension. */
	public static String getFileBaseName(String path) {
		String name = new java.io.File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
