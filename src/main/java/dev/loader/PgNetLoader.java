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
import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;

/**
 * This class implements a loader for NET-files.
 */

public class PgNetLoader implements PgLoaderIf {

	/**
	*	Flag for optimization, set always false
	*/	
	protected boolean m_bIsEnabledOptimization= false;

	/**
	*	Flag constant to pass through necessary information to open a geometry
	*/	
	protected BitSet m_geometryOption;

	/**
	*	Flag to indicate whether file contains an animation
	*/	
	protected boolean m_bIsAnimation= false;

	/**
	 * Member variable which holds the array of geometries.
	 */
	protected PgJvxSrc[] m_geomArr;

	/**
	 * The option set is stored as given. It is not copied.
	 */
	public void setGeometryOption(BitSet option){
	 m_geometryOption=option;
	}
	
  /**
   * This returns the stored flag, which starts as false and has no setter in this class.
   */
  public boolean isEnabledOptimization() {
	return m_bIsEnabledOptimization;
  }

  /**
   * Reads NET file from given buffered reader.
   */
  public PgJvxSrc[] read(BufferedReader reader) {
	  // A null reader is reported and yields null rather than an exception.
	  if (reader == null) {
		 PsDebug.warning("missing buffered reader");
		 return null;
	  }
	  // The stream must parse as XML before any geometry is looked for. A parse failure returns
	  // null.
	  if (PsXmlLoader.read(reader) == null) {
		 PsDebug.warning("failed to parse XML stream");
      return null;
    }
    // the parsed XML tree is not interpreted, so no geometries result
    PgJvxSrc[] geomArr = null;
    
    // Callers get null whenever no geometry array results, so they need no separate empty-array
    // check.
    if (geomArr == null) {
		 PsDebug.warning("failed to interpret NET tree");
       return null;
    }
    return geomArr;
  }

  /**
   * Get all geometry animations stored in the loaded file or the geometries themselves
   * if file contains no animations. For example VRML files use different transformations
   * for each geometry as animations. For formats which do not support separate 
   * animations each geometry is an animation.
   * This method is implemented to avoid casting this object to PgAnimationLoader 
   * I case animations are known to be implemented.
   */
  public PgJvxSrc[][] getAnimations(){
    // No animations are kept, so callers always receive null here.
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
	 // This holds whatever the last load stored. It is null before any load and after a failed
	 // load.
	 return m_geomArr;
	}

	/**
	 * Get display options for this geometry. If there are none, return null.
	 */
	public PvDisplayOption getDisplayOption(){
	 return null;
	}

  /**
   * Display options are not kept; the argument is ignored.
   */
  public void setDisplayOption(PvDisplayOption option){
    }

	/**
	 * Use this only if file contains animation otherwise geometries of same dimension 
	 * as the objects to be displayed.
	 */
  public void setAnimation(boolean isAnimation){
	 m_bIsAnimation=isAnimation;
  }

  /**
   * Write geometry array into file represented by output writer.
   * @param writer file pointer
   * @param geomArr a one dimensional array of geometries of same subclass of geometry
   * @return boolean success flag
   * @see jv.loader.PgLoaderIf
   */
   public boolean write( Writer writer, PgJvxSrc[] geomArr){
	PsDebug.warning("method not implemented.");
   return false;
  }

  /**
   * Read geometry array from file represented by reader.
   * @param reader file pointer
   * @return true if geometries have been read
   * @see jv.loader.PgLoaderIf
   */
   public boolean load( BufferedReader reader){
	// The field is overwritten even when reading fails, so a failed load clears the geometries of
	// an earlier successful load.
	m_geomArr=read(reader);
	if (m_geomArr==null) return false;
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
   * return the flag, if there is an animation to be displayed instead a 
   * geometry.
   * @return true if there is an animation stored.
   */
  public boolean isAnimation(){
    return m_bIsAnimation;
  }
  
  public PgGeometryIf[] getSpecializedGeometries(){
	  return null;
  }

}
