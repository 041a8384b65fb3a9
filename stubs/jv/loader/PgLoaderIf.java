/* Stand-in for the host geometry library: what the host calls on a file loader. */
package jv.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import jv.project.PgJvxSrc;

public interface PgLoaderIf {
	boolean load(BufferedReader reader);
	PgJvxSrc[] getGeometries();
	boolean write(Writer writer, PgJvxSrc[] geomArr) throws IOException;
}
