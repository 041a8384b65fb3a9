/* Stand-in for the host geometry library: messages go to standard error. */
package jv.object;

public class PsDebug {
	public static void message(String text) {
		System.err.println(text);
	}
	public static void warning(String text) {
		System.err.println("Warning: " + text);
	}
	public static void error(String text) {
		System.err.println("Error: " + text);
	}
	public static long getMemoryTotal() {
		return Runtime.getRuntime().totalMemory();
	}
	/** Starts a memory measurement; this stand-in keeps no statistics. */
	public static void initMemory() {
	}
}
