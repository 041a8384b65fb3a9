package dev.loader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.BitSet;
import java.util.Date;

import jv.loader.PgLoaderIf;
import jv.loader.PvDisplayOption;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * A VDA loader for the JavaView VDA plug-in.
 * Currently can only save.
 *
 */
public class PgVdaLoader implements PgLoaderIf {
	/** Flag indicating if the object is an animation. */
	protected boolean		m_bIsAnimation = false;

	/** Geometry options to be used for loading VDA. */
	protected BitSet		m_geometryOption;

	/** Geometries to be loaded from VDA reader. */
	protected PgJvxSrc[] 	m_geomArr;

	/** Animation frames to be loaded for animation. */
	protected PgJvxSrc[][] 	m_animArr;

	/** Current line number. */
	private int				m_lineNumber = 1;

	/** Constructor. */
	public PgVdaLoader() {
	}

	/**
	 * Set the geometry option to be used for loading files. This option 
	 * should be used be the reader to drive the reading as needed
	 * by the application.
	 * By default the option is null.
	 */
	public void setGeometryOption(BitSet option) {
		m_geometryOption = option;
	}

	/**
	 * Is optimization done with the loader?
	 */
	public boolean isEnabledOptimization() {
		return false;
	}

	/** Read an input stream. */
	public PgJvxSrc[] read(BufferedReader reader) {
		PsDebug.warning("Read method of PgVdaLoader is not implemented yet.");
		return null;
	}

	/** Read an input file. */
	public PgJvxSrc[] read(String filename) {
		PsDebug.warning("Read method of PgVdaLoader is not implemented yet.");
		return null;
	}

	/** Get animations if file is animation file. */	
	public PgJvxSrc[][] getAnimations() {
		return m_animArr;
	}
	
	/** Get geometries. */
	public PgJvxSrc[] getGeometries() {
		return m_geomArr;
	}

	/** Get display options (if defined) */
	public PvDisplayOption getDisplayOption() {
		return null;
	}
	
	/** Set  display options */
	public void setDisplayOption(PvDisplayOption displayOption) {
	}

	/** Set to animation. */
	public void setAnimation(boolean set) {
		m_bIsAnimation = set;
	}
	
	/** Write file in VDA format.
	 * @param writer output stream writer.
	 * @param geomArr geometries to be written.
	 */
	public boolean write(Writer writer, PgJvxSrc[] geomArr) throws IOException {
		// Only the first entry is checked for null; later null entries would fail at getType in
		// the loop below.
		if (geomArr == null || geomArr.length == 0 || geomArr[0] == null) {
			 PsDebug.warning("missing geometry");
			 return false;
		}
		// Line numbers restart at 1 for every file, so a reused loader numbers each output from
		// the beginning.
		m_lineNumber = 1;

		// Write the top.
		writeLine(writer, "VDAFILE = HEADER / 20");
		writeLine(writer, "************************************************************************");
		writeLine(writer, "VDAFS VERSION      : 2.0");
		writeLine(writer, "----------------------------ANGABEN UEBER DEN ABSENDER------------------");
		writeLine(writer, "SENDEFIRMA         :");
		writeLine(writer, "ANSPRECHPARTNER    :");
		writeLine(writer, "TELEFON            :");
		writeLine(writer, "ADRESSE            :");
		writeLine(writer, "ERZEUGENDES SYSTEM : JavaView " + PsConfig.getVersion());
		Date date = new Date();
		writeLine(writer, "ERZEUGUNGSDATUM    : " + date.toString());
		writeLine(writer, "SENDE-FILENAME     :");
		writeLine(writer, "----------------------------ANGABEN UEBER DAS TEIL----------------------");
		writeLine(writer, "PROJEKT            : ");
		writeLine(writer, "PROJEKTKENNUNG     :");
		writeLine(writer, "VARIANTE           :");
		writeLine(writer, "VERTRAULICHKEIT    :");
		writeLine(writer, "GUELTIGKEITSDATUM  :");
		writeLine(writer, "----------------------------ANGABEN UEBER/FUER DEN EMPFAENGER-----------");
		writeLine(writer, "EMPFAENGERFIRMA    :");
		writeLine(writer, "EMPFAENGERNAME/ABT :");
		writeLine(writer, "************************************************************************");

		writeLine(writer, "GENERAL = BEGINSET");		
		String lineE, line;
		int counter = 0;
		int n;
		
		PgJvxSrc geom;
		PdVector vec;
		PiVector poly;
		// Number of digits passed to PuString.doubleToString for every coordinate and difference.
		int prec = 15;

		for (int i=0; i<geomArr.length; i++) {
			// make sure the geometry has curve data (types 31 and 32)
			if ((geomArr[i].getType() != 31 ) && (geomArr[i].getType() != 32)) {
				continue;
			}

			// write the curves given by the vertex list
			if (geomArr[i].getType() == 31) {
				geom = geomArr[i];
				n = geom.getNumVertices();
				// Curve names are "C" plus the counter padded with zeros to seven digits, so
				// counter 5 gives "C0000005".
				line = Integer.toString(counter);
				while (line.length() < 7) line = "0" + line;
				lineE = "C"+line;
				// The value after CURVE is the number of segments, one less than the vertex count;
				// three vertices give "CURVE / 2,".
				writeLine(writer, lineE + " = CURVE / "+(n-1)+",");
				// parameter values, at most eight per line
				line = "";
				int cnt = 0;
				for (int j=0; j<n; j++) {
					lineE = Integer.toString(j) + ".0, ";
					while (lineE.length() < 9) lineE = " " + lineE;
					line += lineE;
					cnt++;
					if (cnt >= 8 || j == n-1) {
						writeLine(writer, line);
						line = "";
						cnt = 0;
					}
				}
				// one line per coordinate: start value and difference to the next vertex
				for (int j=0; j<n-1; j++) {
					line = "2, ";
					vec = geom.getVertex(j);
					PdVector tmp = PdVector.subNew(geom.getVertex(j+1), vec);
					for (int k=0; k<3; k++) {
						lineE = line+PuString.doubleToString(vec.m_data[k], prec)+", "
							+PuString.doubleToString(tmp.m_data[k], prec);
						// A comma follows every value except the z line of the last segment, which
						// ends the curve record.
						if (j != n-2 || k != 2) lineE += ", ";
						writeLine(writer, lineE);
						line = "   ";
					}
				}
				// The counter goes up once per written curve and fixes both the next name and the
				// size of the group below.
				counter++;
			}

			// write the polygons
			if (geomArr[i].getType() == 32) {
				geom = geomArr[i];
				int nPoly = geom.getNumPolygons();
				// Every polygon becomes its own curve, with its vertices taken through the
				// polygon's index list.
				for (int p=0; p<nPoly; p++) {
					poly = geom.getPolygon(p);
					n = poly.getSize();
					line = Integer.toString(counter);
					while (line.length() < 7) {
						line = "0" + line;
					}
					lineE = "C"+line;
					writeLine(writer, lineE + " = CURVE / "+(n-1)+",");
					// parameter values, at most eight per line
					line = "";
					int cnt = 0;
					for (int j=0; j<n; j++) {
						lineE = Integer.toString(j) + ".0, ";
						while (lineE.length() < 9) {
							lineE = " " + lineE;
						}
						line += lineE;
						cnt++;
						if (cnt >= 8 || j == n-1) {
							writeLine(writer, line);
							line = "";
							cnt = 0;
						}
					}
					// one line per coordinate: start value and difference to the next vertex
					for (int j=0; j<n-1; j++) {
						line = "2, ";
						vec = geom.getVertex(poly.m_data[j]);
						PdVector tmp = PdVector.subNew(geom.getVertex(poly.m_data[j+1]), vec);
						for (int k=0; k<3; k++) {
							lineE = line+PuString.doubleToString(vec.m_data[k], prec)+", "
								+PuString.doubleToString(tmp.m_data[k], prec);
							if (j != n-2 || k != 2) lineE += ", ";
							writeLine(writer, lineE);
							line = "   ";
						}
					}
				counter++;
				}
			}
	
		}

		// finish the geometries
		writeLine(writer, "GENERAL = ENDSET");
		// The group lists every curve written above as C0000000 up to the counter minus one, with
		// a comma after every name but the last.
		writeLine(writer, "GENERAL = GROUP / "+counter+",");
		for (int i=0; i<counter; i++) {
			line = Integer.toString(i);
			while (line.length() < 7) {
				line = "0" + line;
			}
			// The last name gets no comma; when the counter is zero no names follow the GROUP
			// line.
			if (i<counter-1) line += ",";
			writeLine(writer, "C"+line);
		}

		// close the file
		writeLine(writer, "VDAFILE = END");
		
		return true;
	}

	public boolean load(BufferedReader reader) {
		PsDebug.warning("Load method of PgVdaLoader is not implemented yet.");
		return false;
	}

	public boolean write(DataOutputStream data, PgJvxSrc[] geomArr) throws IOException {
		return false;
	}
	
	/** Write a line to the writer.
     * To make it easier, fill in always the maximum length of a line which
     * is 72 characters.
     * @param writer output stream writer.
     * @param line the current line to be written.
	 */
	private void writeLine(Writer writer, String line) throws IOException {
		
		// make sure that line is correct length
		if (line.length() > 72) {
			PsDebug.warning("Line exceeds the maximum line length.");			
		}

		// Lines are padded to 72 characters so the eight-digit sequence number always sits in
		// columns 73 to 80.
		while (line.length() < 72) {
			line += " ";
		}
        String number = Integer.toString(m_lineNumber);
        // The line number is padded with zeros to eight digits, so line 12 becomes "00000012".
        while (number.length() < 8) {
        	number = "0"+number; 
        }
		m_lineNumber++;

		// A failed write is passed on to the caller of write.
		writer.write(line+number+'\n');
	}

	/** Is Animation? */
	public boolean isAnimation() {
		return m_bIsAnimation;
	}

	/** Return an array of loaders of geometries which must be
	 * specialized in their parents content, before they may be displayed.
	 * I.e. geometry groups do this.
	 * The main loader which is caller by the application, takes care
	 * that this happens by calling this method.
	 * May return null, if nothing needs to be done.
	 */
	public PgGeometryIf[] getSpecializedGeometries() {
		return null;
	}
} // End of class PgVdaLoader
