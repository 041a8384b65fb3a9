/* Stand-in for the host geometry library: program information written into files. */
package jv.object;

public class PsConfig {
	public static String getVersion() {
		return "1.0";
	}
	public static String getProgramAndVersion() {
		return "dev mesh loaders " + getVersion();
	}
	public static String getCopyright() {
		return "free to use";
	}
	public static String getHomepage() {
		return "no homepage";
	}
	public static String getAuthors() {
		return "the authors of the dev loaders";
	}
}
