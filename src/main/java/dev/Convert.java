package dev;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import dev.compress.PgJvzCode;
import dev.compress.PuJvzDecoder;
import dev.compress.PuJvzEncoder;
import dev.loader.PgNetLoader;
import dev.loader.PgPdfLoader;
import dev.loader.PgPolyLoader;
import dev.loader.PgVdaLoader;
import dev.loader.PgXvcLoader;
import jv.geom.PgPolygonSet;
import jv.loader.PgLoaderIf;
import jv.loader.PvDisplayOption;
import jv.object.PsUtil;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Plays the part of the host program: reads a geometry file with a loader, can pass its element
 * sets through JVZ compression, and writes them with another loader.
 * <p>
 * Usage: {@code java -cp target/classes dev.Convert [-jvz] IN OUT}, where IN ends in .poly, .xvc
 * or .net and OUT in .poly, .vda or .pdf, or has no extension: then it is the prefix of one Poly
 * file per loaded curve.
 */
public final class Convert {

	public static void main(String[] args) throws IOException {
		// The flag counts only with exactly three arguments. With two arguments, a first argument
		// of "-jvz" is taken as IN.
		boolean jvz = args.length == 3 && args[0].equals("-jvz");
		if (args.length != (jvz ? 3 : 2)) {
			System.err.println("usage: dev.Convert [-jvz] IN OUT");
			System.exit(2);
		}
		// IN and OUT are always the last two arguments, with or without the flag.
		String in = args[args.length - 2], out = args[args.length - 1];
		PgJvxSrc[] geoms = read(in);
		// read gives null for an unknown input type or a failed load. Nothing is written then, and
		// the exit status is 1.
		if (geoms == null)
			System.exit(1);
		if (jvz)
			compress(geoms);
		if (!write(in, out, geoms))
			System.exit(1);
	}

	private static PgJvxSrc[] read(String in) throws IOException {
		if (in.endsWith(".xvc"))
			return PgXvcLoader.read(in);
		// The input type comes only from the suffix. A name with another suffix is rejected, not
		// probed.
		PgLoaderIf loader = in.endsWith(".poly") ? new PgPolyLoader() : in.endsWith(".net") ? new PgNetLoader() : null;
		if (loader == null) {
			System.err.println("unknown input type: " + in);
			return null;
		}
		try (BufferedReader reader = PsUtil.open(in)) {
			// A load that reports failure gives null, as an unknown type does.
			return loader.load(reader) ? loader.getGeometries() : null;
		}
	}

	/** Replaces each element set by the decoding of its JVZ code. */
	private static void compress(PgJvxSrc[] geoms) {
		for (int i = 0; i < geoms.length; i++) {
			// Null entries and geometries of any other type pass unchanged.
			if (geoms[i] == null || geoms[i].getType() != 33)
				continue;
			PgJvzCode code = new PuJvzEncoder().encodeGeometry(geoms[i]);
			// The encoder gives null for input it cannot code, such as a vertex shared by two
			// fans. That set stays as read.
			if (code == null)
				continue;
			// The decoded set replaces the input, so the writer gets the quantized geometry and
			// not the original.
			geoms[i] = new PuJvzDecoder().decodeGeometry(code);
			byte[][] arrays = {code.getVertexSymbolCode(), code.getElementSymbolCode(), code.getSplitSymbolCode(),
				code.getVertexDataCode(), code.getDiscrErrorCode(), code.getVertexColorCode(), code.getElementColorCode(),
				code.getElementBackColorCode(), code.getVertexNormalCode(), code.getElementNormalCode(),
				code.getVertexTextureCode(), code.getElementTextureCode(), code.getVertexIndexCode(),
				code.getElementIndexCode(), code.getLocalIndexCode()};
			// Code arrays that are null add nothing. Vector field codes are counted separately,
			// one per stored field.
			int bytes = 0;
			for (byte[] array : arrays)
				bytes += array == null ? 0 : array.length;
			// Precondition: each of the stored vector fields has a non-null code array.
			for (int k = 0; k < code.getNumStoredVectorFields(); k++)
				bytes += code.getVectorFieldCode(k).length;
			System.out.println(geoms[i].getName() + ": " + geoms[i].getNumVertices() + " vertices, "
				+ geoms[i].getNumElements() + " elements, " + bytes + " bytes of JVZ code");
		}
	}

	private static boolean write(String in, String out, PgJvxSrc[] geoms) throws IOException {
		// Only the file name is checked for a dot, so a dot in a directory name still leaves OUT a
		// prefix.
		if (new File(out).getName().indexOf('.') < 0)
			return PgPolyLoader.writePgPolygonSetAsMultipleFiles(curves(geoms), out);
		if (out.endsWith(".pdf")) {
			PgPdfLoader pdf = new PgPdfLoader();
			// The PDF headline is the input file name without its directory.
			pdf.setContents(new File(in).getName());
			pdf.setDisplayOption(camera(geoms));
			try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(out))) {
				return pdf.write(stream, geoms);
			}
		}
		PgLoaderIf loader = out.endsWith(".poly") ? new PgPolyLoader() : out.endsWith(".vda") ? new PgVdaLoader() : null;
		if (loader == null) {
			System.err.println("unknown output type: " + out);
			return false;
		}
		try (Writer writer = new FileWriter(out)) {
			return loader.write(writer, geoms);
		}
	}

	/** The curves, geometries of type 31, as one polygon set with one polygon each. */
	private static PgPolygonSet curves(PgJvxSrc[] geoms) {
		ArrayList<PdVector> vertices = new ArrayList<>();
		ArrayList<PiVector> polygons = new ArrayList<>();
		// Starts at 2, so the set has at least two dimensions even if no curve, or only
		// lower-dimensional ones, are found.
		int dim = 2;
		for (PgJvxSrc geom : geoms) {
			if (geom == null || geom.getType() != 31)
				continue;
			// Each curve's vertices are appended in order, and its polygon holds their new
			// indices. For example, curves of 3 and 2 vertices give polygons {0, 1, 2} and {3, 4}.
			int[] index = new int[geom.getNumVertices()];
			for (int i = 0; i < index.length; i++) {
				index[i] = vertices.size();
				vertices.add(geom.getVertex(i));
			}
			polygons.add(new PiVector(index));
			dim = Math.max(dim, geom.getDimOfVertices());
		}
		PgPolygonSet set = new PgPolygonSet(dim);
		set.setVertices(vertices.toArray(new PdVector[0]));
		set.setPolygons(polygons.toArray(new PiVector[0]));
		return set;
	}

	/** A camera that looks at the center of the geometries from outside their bounding box. */
	private static PvDisplayOption camera(PgJvxSrc[] geoms) {
		PdVector min = new PdVector(3), max = new PdVector(3);
		for (int k = 0; k < 3; k++) {
			// Infinite start values let the first vertex set both bounds.
			min.m_data[k] = Double.POSITIVE_INFINITY;
			max.m_data[k] = Double.NEGATIVE_INFINITY;
		}
		for (PgJvxSrc geom : geoms)
			for (int i = 0; geom != null && i < geom.getNumVertices(); i++)
				for (int k = 0; k < 3; k++) {
					// Coordinates a vertex lacks count as 0, so planar geometry lies in z = 0 of
					// the box.
					double x = k < geom.getVertex(i).getSize() ? geom.getVertex(i).m_data[k] : 0.;
					min.m_data[k] = Math.min(min.m_data[k], x);
					max.m_data[k] = Math.max(max.m_data[k], x);
				}
		PdVector center = new PdVector(3);
		center.add(min, max);
		center.multScalar(0.5);
		// Uses the box diagonal, but at least 1, so a tiny box still gets a camera at some
		// distance. For the box [0, 2]^3 the diagonal is 3.46, and the camera stands at center +
		// (3.46, -3.46, 3.46).
		double size = Math.max(PdVector.dist(min, max), 1.);
		PdVector position = PdVector.copyNew(center);
		position.add(new PdVector(size, -size, size));
		PvDisplayOption option = new PvDisplayOption();
		option.setCameraInterest(0, center);
		option.setCameraPosition(0, position);
		option.setCameraFieldOfView(0, 1.);
		return option;
	}
}
