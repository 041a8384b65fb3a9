package dev.loader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;

import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.loader.PgLoaderIf;
import jv.loader.PvDisplayOption;
import jv.number.PuDouble;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * This class implements a loader for Poly-files. This is a simple file
 * (space separated) composed of first a line containing the number of vertices
 * and then vertex coordinates line-wise. There is no polygon store. 
 * Restriction: only one vertexset or polygon composed of a vertexset.
 */

public class PgPolyLoader implements PgLoaderIf {

	/**
	*	Index of first vertex.
	*/	
	protected int m_indexFirstVertex=0;

	/**
	 * Member variable which holds the array of geometries.
	 */
	protected PgJvxSrc[] m_geomArr;
	
	
    /**
     * Constructor.
     */
    public PgPolyLoader() {
    }


	/**
	 * Geometry options do not affect this format, so the argument is ignored.
	 */
	public void setGeometryOption(BitSet option){
	}
	
	public boolean isEnabledOptimization() {
		return false;
	}

  /**
   * Read poly file from file represented by buffered reader.
   * @param reader instance of BufferedReader
   * @param geom geometry instance to be filled.
   * @return boolean success flag, true when successful.
   */
  protected boolean parse(BufferedReader reader,
                                PgJvxSrc geom) {
      
      // Digits, signs and dots are first made ordinary and then declared word characters. This
      // turns off the tokenizer's own number parsing, so every number arrives as a string in sval.
      // The later Integer.parseInt and PuDouble.parseDouble calls rely on that.
      StreamTokenizer st = new StreamTokenizer(reader);
        // Prepare the tokenizer
        st.ordinaryChars('/','/');
        st.ordinaryChars('_','_');
      // Line ends become tokens, because each vertex is delimited by its line.
      st.eolIsSignificant(true);
        st.ordinaryChar('-');
        st.ordinaryChar('+');
        st.ordinaryChar('.');
      st.ordinaryChars('0', '0');
        st.ordinaryChars('1', '9');
       st.wordChars('^', '^');
        st.wordChars('&', '&');
        st.wordChars('$', '$');
        st.wordChars('(', '(');
        st.wordChars(')', ')');
        st.wordChars('~', '~');
       st.wordChars('@', '@');
        st.wordChars('-', '-');
      st.wordChars('+', '+');
      st.wordChars('*', '*');
      st.wordChars('0', '0');
      st.wordChars('1', '9');
      st.wordChars('.', '.');
      st.wordChars(',', ',');
      st.wordChars(';', ';');
      st.wordChars('_', '_');
        st.wordChars(':', ':');
      st.wordChars('_', '_');
      
      
        // Start parsing using comment char '#'
        st.commentChar('#');

      try {
                // Leading blank lines are skipped so that the first real token is the vertex
                // count.
                do{
                    st.nextToken();
                }while (st.ttype==st.TT_EOL); //ignoring empty lines
                int numVertex = Integer.parseInt(st.sval);
                if (numVertex < 0) {
                    PsDebug.warning("invalid number of vertices = "+numVertex);
                    return false;
                }
                // This consumes the line end after the count, so the first vertex loop starts at
                // the coordinates.
                st.nextToken(); // get eol!!!

                ArrayList vertexList = new ArrayList();
                int size=0;

                // loop through vertices
                for (int count=0; count < numVertex; count++) {
                    // The check uses the token that ended the previous vertex line. If the file
                    // ended there, the declared count was not reached and the parse fails.
                    if (st.ttype==st.TT_EOF) {
                        PsDebug.warning("file contains fewer vertices than declared = "+numVertex);
                        return false;
                    }
                    // create vertex
                    PdVector current= new PdVector(size);
                    vertexList.add(current);
                    // loop through vertex coordinates
                    for (int j= 0; true; j++) {
                        st.nextToken();
                        // A vertex is complete at the end of its line or at end of file. The
                        // number of tokens on the line sets its dimension.
                        if ((st.ttype==st.TT_EOL)||(st.ttype==st.TT_EOF)) {
                            break;
                        }else {
                            current.setEntry(j, PuDouble.parseDouble(st.sval));
                        }
                    }
                    // get size
                    if (count==0) {
                        // Only the first vertex fixes the initial size for the following vectors.
                        size=current.getSize();
                    }
                }
                PdVector[] vertex = (PdVector[])vertexList.toArray(new PdVector[vertexList.size()]);

            // With a count of 0, the geometry is left without vertices, yet parsing still reports
            // success.
            if (numVertex>0){
                // The space dimension is taken from the first vertex. Lines with more or fewer
                // coordinates are not checked against it.
                geom.setDimOfVertices(vertex[0].getSize());
                geom.setNumVertices(numVertex);
                geom.setVertices(vertex);
            }
        } catch (IOException | NumberFormatException e) {
            PsDebug.warning("Exception thrown = "+e.toString()
                            + "\n\tparsing broke abnormally in line="+st.lineno()
                            +",\n\treading st.sval="+st.sval
                            +",\n\tst.ttype="+st.ttype);
            return false;
        }
        
        return true;
  }

  /**
   * Get all geometry animations stored in the loaded file or the geometries themselves
   * if file contains no animations. For example VRML files use different transformations
   * for each geometry as animations. For formats which do not support separate 
   * animations each geometry is an animation.
   */
  public PgJvxSrc[][] getAnimations(){
    return null;
  }

  public PgJvxSrc[] read(BufferedReader reader){
    if (load(reader))
        return getGeometries();
    else
        return null;
  }

  /**
   * Get all geometries.
   * A geometry in this case is the content of one file, a cluster, 
   * in general possible composed of an array of internal geometries like triangles, 
   * quadrilaterals, polygons, hexahedra, tetrahedra etc. 
   * @return PgJvxSrc[0..k]
   */
  public PgJvxSrc[] getGeometries(){
    return m_geomArr;
  }

  /**
   * Get display options for this geometry. If there are none, return null.
   */
  public PvDisplayOption getDisplayOption(){
    return null;
  }

  public void setDisplayOption(PvDisplayOption option){
  }

	/**
	 * Use this only if file contains animation otherwise geometries of same dimension 
	 * as the objects to be displayed.
	 */
  public void setAnimation(boolean isAnimation){
  }

/**
 * Writes each polygon of the set into a separate poly-file whose name
 * is composed of the given prefix and the index of the polygon.
 */
public static boolean writePgPolygonSetAsMultipleFiles(PgPolygonSet polySet, String filePrefix){
	// The count of decimal digits pads the index, so the files sort in order. For example, 123
	// polygons give 3 digits and the names prefix000.poly to prefix122.poly. With no polygons, no
	// file is written and the result is true.
	int numPolygons= polySet.getNumPolygons();
	int n= numPolygons;
	int nDigits=0;
	while (n>0){
		n/=10;
		nDigits++;
	} 
    PgPolyLoader polyEx= new PgPolyLoader();
    NumberFormat fmt= NumberFormat.getInstance();
    fmt.setMinimumIntegerDigits(nDigits);
    fmt.setGroupingUsed(false);
    int spaceDim= polySet.getDimOfVertices();
    // now build a temporary polygon which holds one polygon after another
    // to be written into its own poly-file.
    PgPolygon polygon= new PgPolygon(spaceDim);
    PiVector index;
    int numIndex;
    PgJvxSrc[] polyStorage= new PgJvxSrc[1];
    PdVector[] polyVert;
    PdVector[] vert= polySet.getVertices();
    String fileName;
    for (int i=0; i<numPolygons; i++){
        index= polySet.getPolygon(i);
        numIndex= index.getSize();
        polygon.setNumVertices(numIndex);
        polyVert= polygon.getVertices();
        for (int j=0; j<numIndex; j++){
            // Vertex coordinates are copied out of the shared vertex array of the set, selected by
            // the polygon's index list.
            polyVert[j].copyArray(vert[index.m_data[j]]);
        }
        polygon.setClosed(polySet.isClosed(i));
        polyStorage[0]= polygon.getJvx();
        fileName= filePrefix+fmt.format(i)+".poly";
        // The first write failure stops the loop and returns false. Files already written stay on
        // disk.
        try(OutputStreamWriter outWriter= new FileWriter(fileName)){
            polyEx.write(outWriter, polyStorage);
        }catch(IOException e){
            PsDebug.warning("could not write to file "+fileName);
            return false;
        }
    }
    return true;
}


/**
 * Write geometry array into file represented by output writer.
 * @param writer file pointer
 * @param geomArr a one dimensional array of geometries of same subclass of geometry
 * @return boolean success flag
 * @see jv.loader.PgLoaderIf
 */
public boolean write(Writer writer, PgJvxSrc[] geomArr) throws java.io.IOException {
    // Only the first geometry of the array is written. A null or empty array writes nothing.
    if ((geomArr==null) || (geomArr.length==0) || (geomArr[0]==null)){
        PsDebug.warning("missing geometry");
        return false;
    }
	PgJvxSrc geom= geomArr[0];
    // Header lines start with '#', which the parser treats as comment characters, so a written
    // file can be read back.
    writer.write("# Produced with JavaView v."+ PsConfig.getVersion()+"\n");
	writer.write("# JavaView is "+ PsConfig.getCopyright()+", "+PsConfig.getHomepage()+"\n");
	writer.write("# by "+PsConfig.getAuthors()+"\n");
	writer.write("#     File Format = Poly (Tebis internal)\n");
	writer.write("#     Geometry    = "+geom.getName()+"\n");
	writer.write("#     Date        = "+(new Date()).toString()+"\n");
	writer.write("#"+"\n");
    // Determine the number of vertices of the geometry
    int nVertices = geom.getNumVertices();
	writer.write("#     Number of Vertices    = "+nVertices+"\n");
 	writer.write("#"+"\n");
	writer.write("# End of Header\n");

    PdVector vertices[] = geom.getVertices();
    // The vertex count comes first, followed by one vertex per line. This is the layout that parse
    // expects.
    writer.write(String.valueOf(nVertices) + '\n');// output of first line only
    for (int i=0; i<nVertices; i++) {
       	writer.write(PuString.toString(vertices[i].m_data ) + '\n');
    }

    return true;
}

  /**
   * Load geometry from file and return wether operation was successful or not.
   * @param reader file pointer
   * @return true if the geometry has been loaded
   * @see jv.loader.PgLoaderIf
   */
  public boolean load(BufferedReader reader){
    // A null reader fails before any parsing.
    if (reader==null){
      PsDebug.warning("missing reader");
      return false;
    }
    // A fresh geometry is parsed. The stored array is replaced only on success, so a failed load
    // keeps the previous geometries.
    PgJvxSrc geom= new PgJvxSrc();
    boolean succeeded=parse(reader,geom);
    if (!succeeded) {
      PsDebug.warning("error during parsing of reader");
      return false;
    }
    geom.setType(31);
    // Make sure the vertices and polygons are shown when the geometry is displayed
    geom.showVertices(true);
    // A global vertex size is set because the format holds only vertices and no polygon data.
    geom.setGlobalVertexSize(1.);
    geom.showPolygons(true);
    // Send the result back
    m_geomArr=new PgJvxSrc[1];
    m_geomArr[0]=geom;
    return true;
  }

  /**
   * This variant writes nothing and always reports failure.
   */
  public boolean write( DataOutputStream writer, PgJvxSrc[] geomArr)
        throws java.io.IOException {
	/**
		scheme of - write needs to be implemented
	*/
    return false;
  }

  
  /**
   * Get Index of first vertex.
   * The default value is 0.
   * @return index of first vertex
   */
  public int getFirstVertexIndex(){
    // The value is stored and returned but is not used by parse or write.
    return m_indexFirstVertex;
  }//end getFirstVertexIndex

  /**
   * Set Index of first vertex.
   */
  public void setFirstVertexIndex(int fiv){
    m_indexFirstVertex=fiv;
  }//end setFirstVertexIndex
  
  /**
   * return the flag, if there is an animation to be displayed instead a 
   * geometry.
   * @return true if there is an animation stored.
   */
  public boolean isAnimation(){
    return false;
  }
  
  public PgGeometryIf[] getSpecializedGeometries(){
	  return null;
}
}
