package dev.loader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.BitSet;

import jv.loader.PgLoaderIf;
import jv.loader.PsXmlLoader;
import jv.loader.PvDisplayOption;
import jv.object.PsDebug;
import jv.object.PsUtil;
import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;
import jv.rsrc.PsXmlNode;
import jv.rsrc.PsXmlSrc;
import jv.vecmath.PdVector;

/**
 * A generic XVC reader to load Xml files with canvas from MuPAD.
 * It allows to load geometry data from an array data list. No vertex or edge
 * attributes are parsed.
 */
public final class PgXvcLoader implements PgLoaderIf {
	// Instance Variables:
	/** Perform optimization after loading? */
	protected boolean m_bIsEnabledOptimization=false;

	/** Geometry option to be used for loading XVC. */
		protected BitSet m_geometryOption;


	/** Flag indication if the object is an animation. */
	protected boolean m_bIsAnimation = false;

	/** Geometries to be loaded from XVC reader. */
	protected PgJvxSrc[] m_geomArr;

	/** Animation frames to be loaded for animation. */
	protected PgJvxSrc[][] m_animArr;

	// Methods:
	/** Constructor */
	public PgXvcLoader() {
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
		return m_bIsEnabledOptimization;
	}
	
	/**
	 * Parse the Rsrc tree.
	 * @param  rsrcSrc XMl source data tree.
	 * @return array of geometries parsed from file, null on failure.
	 */
	protected PgJvxSrc[] parseRsrcTree(PsXmlSrc rsrcSrc) {
        PsXmlNode rootNode = rsrcSrc.getRootNode();
        if (rootNode == null) {
            PsDebug.warning("missing root node.");
            return null;
        }

        // The root element must be Canvas, matched without regard to case; any other root makes
        // parsing fail.
        if (rootNode.getType() == null || !rootNode.getType().equalsIgnoreCase("Canvas")) {
            PsDebug.warning("missing <Canvas> element,\n"+
                    "this is not a valid MuPAD xvc file.");
            return null;
        }
		PgJvxSrc geom = null;
		PgJvxSrc[][] geomArray = null;
		PsXmlNode scene2dNode = PsXmlSrc.getRsrcNode(rootNode, "Scene2d");
        if (scene2dNode != null) {
            PsXmlNode coordSys2dNode = PsXmlSrc.getRsrcNode(scene2dNode, "CoordinateSystem2d");
            if (coordSys2dNode != null) {
                // search for all child nodes of the name Obj2d:
                PsXmlNode[] obj2dArr = PsXmlSrc.getRsrcNodes(coordSys2dNode, "Obj2d");
                if( obj2dArr == null || obj2dArr.length == 0 ) {
                    return null;
                }
				// Each Obj2d gets one row, with one entry per Img2d. A row stays null when the
				// Obj2d has no Img2d.
				geomArray = new PgJvxSrc[obj2dArr.length][];
                for( int i = 0; i < obj2dArr.length; i++ ) {
					PsXmlNode[] img2dArr = PsXmlSrc.getRsrcNodes(obj2dArr[i], "Img2d");
					if( img2dArr != null ) {
						int nI = img2dArr.length;
						geomArray[i] = new PgJvxSrc[nI];
						for( int ii = 0; ii < nI; ii++ ) {
							PsXmlNode poly2dNode = PsXmlSrc.getRsrcNode(img2dArr[ii], "Poly2d");
							if( poly2dNode != null ) {
								geom = new PgJvxSrc();
								geom.setType(31);
								geom.showPolygons(true);
								PdVector[] vertexList = PsXmlLoader.parseDoubleList(poly2dNode, "P2", null);
								if( vertexList != null ) {
									// The vertex dimension is taken from the first parsed vector;
									// the list is expected to be non-empty.
									geom.setDimOfVertices(vertexList[0].getSize());
									geom.setNumVertices(vertexList.length);
									geom.setVertices(vertexList);
								}
							}
							// When an Img2d has both a Poly2d and a Pt2d, the Pt2d geometry
							// replaces the Poly2d one in the slot.
							PsXmlNode pt2dNode = PsXmlSrc.getRsrcNode(img2dArr[ii], "Pt2d");
							if( pt2dNode != null ) {
								geom = new PgJvxSrc();
								geom.setType(31);
								geom.showPolygons(true);
								PdVector[] vertexList = PsXmlLoader.parseDoubleList(pt2dNode, "P2", null);
								if( vertexList != null ) {
									geom.setDimOfVertices(vertexList[0].getSize());
									geom.setNumVertices(vertexList.length);
									geom.setVertices(vertexList);
								}
							}
							// When neither child is present, geom still holds the geometry from
							// the previous image, so that object is stored again.
							geomArray[i][ii] = geom;
						}
					}
                }
            }
		}
		PsXmlNode scene3dNode = PsXmlSrc.getRsrcNode(rootNode, "Scene3d");
        if (scene3dNode != null) {
            PsXmlNode coordSys3dNode = PsXmlSrc.getRsrcNode(scene3dNode, "CoordinateSystem3d");
            if (coordSys3dNode != null) {
                // search for all child nodes of the name Obj3d:
                PsXmlNode[] obj3dArr = PsXmlSrc.getRsrcNodes(coordSys3dNode, "Obj3d");
                // A 3D canvas with no Obj3d makes the whole result null, even if 2D objects were
                // already parsed.
                if( obj3dArr == null || obj3dArr.length == 0 ) {
                    return null;
                }
				// A present 3D coordinate system replaces the 2D result completely; 2D and 3D
				// objects are never merged.
				geomArray = new PgJvxSrc[obj3dArr.length][];
                for( int i = 0; i < obj3dArr.length; i++ ) {
					geom = new PgJvxSrc();
					PsXmlNode[] img3dArr = PsXmlSrc.getRsrcNodes(obj3dArr[i], "Img3d");
					if( img3dArr != null ) {
						int nI = img3dArr.length;
						geomArray[i] = new PgJvxSrc[nI];
						for( int ii = 0; ii < nI; ii++ ) {
							PsXmlNode meshNode = PsXmlSrc.getRsrcNode(img3dArr[ii], "Mesh3d");
							if( meshNode != null ) {
								geom = new PgJvxSrc();
								geom.setType(33);
								geom.showElements(true);
								// Both mesh sizes must parse. If either is missing or malformed,
								// the connectivity is not built and only vertices are set.
								int m = this.getAttributeAsInt(meshNode, "VMesh");
								int n = this.getAttributeAsInt(meshNode, "UMesh");
								if( m != -1 && n != -1 ) {
									boolean closedInU = false, closedInV = false;
									// The mesh is built open in both the U and the V direction.
									geom.makeQuadrConn( n, m, closedInU, closedInV );
								}
								PdVector[] vertexList = PsXmlLoader.parseDoubleList(meshNode, "P3", null);
								if( vertexList != null ) {
									geom.setDimOfVertices(vertexList[0].getSize());
									geom.setNumVertices(vertexList.length);
									geom.setVertices(vertexList);
								}
							}
							geomArray[i][ii] = geom;
						}
					}
                }
            }
		}
		if (geomArray == null) {
			return null;
		}
		// Only the images of the first object are returned; the other objects are parsed and then
		// dropped.
		return geomArray[0];
	}

	/**
   * Read the geometries from a xml input stream.
   * Construct the vertex geometry and where required its connectivity
   * irrespective of the geometry type.
   * @param reader BufferedReader from which data is read.
   * @return the (eventually array of) geometries read (or null on failure).
   */
	public PgJvxSrc[] read(BufferedReader reader) {
        if (reader == null) {
            PsDebug.warning("missing buffered reader");
            return null;
        }
		PsXmlSrc rsrcSrc = PsXmlLoader.read(reader);
        if (rsrcSrc == null) {
            PsDebug.warning("failed to parse XML stream");
            return null;
        }
		PgJvxSrc[] geomArr = parseRsrcTree(rsrcSrc);
        if (geomArr == null) {
            PsDebug.warning("failed to interpret XVC tree");
            return null;
        }
		return geomArr;
	}

	/**
 	 * Read file in XML format.
 	 * Construct the vertex geometry and where required its connectivity
 	 * irrespective of the geometry type.
 	 * @param filename name and path of file to be read
 	 * @return the (eventually array of) geometries read
 	 */
	public static PgJvxSrc[] read(String filename) {
		BufferedReader reader = PsUtil.open(filename);
		if( reader == null ) {
			PsDebug.warning("could not open = " + filename);
			return null;
		}
		// The static read opens the file itself and always closes the reader afterwards, whether
		// or not parsing succeeded.
		PgJvxSrc[] geomArr = (new PgXvcLoader()).read(reader);  
		if (geomArr != null) {
			for (int i=0; i < geomArr.length; i++) {
				if (geomArr[i] != null) {
					// replace a missing or dummy name by the file base name
					String str = geomArr[i].getName();
					// When more than one geometry was read, names after the first get their index
					// appended, for example "base[2]".
					if (str == null || str.toLowerCase().startsWith("object_")) {
						str = PsUtil.getFileBaseName(filename);
						if (i == 0) {
							geomArr[i].setName(str);
						}
						else { 
							geomArr[i].setName(str+"["+i+"]");
						}
					}
				}
			}
		}
		// An error while closing is ignored, so geometries that were already read are still
		// returned.
		try {
			reader.close();
		}
		catch( IOException e ) {
		}
		return geomArr;
	}

	/** Get animations if file is animation file. */	
	public PgJvxSrc[][] getAnimations() {
		return m_animArr;
	}
	
	/** Get geometries. */
	public PgJvxSrc[] getGeometries() {
		return m_geomArr;
	}

	/** Get Display options (if defined) */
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
	
	/** 
	 * Write file in XVC format.
	 * @param writer output stream writer.
	 * @param geomArr geometries to be written.
	 * @return true on success, false on failure.
	 */
	public boolean write(Writer writer, PgJvxSrc[] geomArr) {
	    PsDebug.warning("method not implemented yet");
	    return false;
	}
	
	/**
	 * Process reading of loader.
	 * Actually read from reader.
	 */
	public boolean load(BufferedReader reader) {
		// The geometries are kept so that getGeometries can return them after loading.
		m_geomArr = read(reader);
		if (m_geomArr == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Write loader output to file.
	 * @param dataOutput DataOutputStream from which data is written.
	 * @param geomArr the geometries which should be written.
	 * @return true on success, false otherwise.
	 * @exception IOException IO exception.
	 */
	public boolean write(DataOutputStream dataOutput, PgJvxSrc[] geomArr) throws IOException {
		return false;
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
	
	/**
	 * Get content of atribute as integer if possible, -1 otherwise.
	 */
	private int getAttributeAsInt( PsXmlNode node, String key ) {
		String str = node.getAttribute(key);
		int i = -1;
		if( str == null ) {
			return i;
		}
		try {
			i = Integer.parseInt(str);
		}
		catch( NumberFormatException e ) {
			PsDebug.warning("wrong format = " + str );
		}
		return i;
	}
} // End of class PgXvcLoader
