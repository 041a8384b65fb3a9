package dev.compress;

import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;

/**
 *
 * The class PgJvzCode is used as internal data structure to hold
 * encoded jvz data.
 */
public class PgJvzCode extends PgJvxSrc {

    protected int          m_numStoredVertices;     // Number of stored vertices.
    protected int          m_numStoredElements;     // Number of stored elements.
    /**
     * This is the upper bound on contexts. The thresholds in m_contextThreshold belong to these
     * contexts.
     */
    protected int          m_numContexts;           // Max. number of contexts used.
    protected int[]        m_contextThreshold;      // Threshold values for different contexts.
    protected PdVector[]   m_quantBndBox;           // Quantized bounding box.
    protected double       m_resizeFactor;          // Factor to blow up the box.
    protected int          m_doubleResolution;      // Binary resolution of all coordinates.
    protected int[]        m_axisResolution;        // Basic coordinate resolution of coordinate components of all vectors.
    protected byte[]       m_vertexCode;            // Vertex symbol codes for split operator.
    protected byte[]       m_elementCode;           // Element symbol codes for split operator.
    protected byte[]       m_splitCode;             // Split location codes for split operator.
    protected byte[]       m_vertexData;            // Vertex data codes for split operator.
    protected byte[]       m_discrErrorData;        // Vertex discretisation error codes.
    protected byte[]       m_vertexTextureCode;     // Vertex 1D, 2D, 3D  texture coordinate codes for split operator.
    protected byte[]       m_elementTextureCode;    // Element corner 1D, 2D, 3D  texture coordinate codes for split operator.
    protected byte[]       m_vertexColorData;       // Vertex colorCodes for split operator.
    protected byte[]       m_elementColorData;      // Element colorCodes for split operator.
    protected byte[]       m_elementBackColorData;  // Element backColorCodes for split operator.
    protected byte[]       m_vertexNormalData;      // Vertex normalCodes for split operator.
    protected byte[]       m_elementNormalData;     // Element corner normalCodes for split operator.
    /**
     * This count can be smaller than m_vectorFieldCode.length only if the array was sized
     * directly. The setter keeps the two equal.
     */
    protected int          m_numStoredVectorFields; // Number of specified vector fields.
    protected byte[][]     m_vectorFieldCode;       // Vector codes, one array per vector field.
    protected byte[]       m_vertexIndexCode;       // Vertex indices for split operations.
    protected byte[]       m_elementIndexCode;      // Element indices for split operations.
    protected byte[]       m_localIndexCode;        // Local indices for split operations.

    public byte[] getDiscrErrorCode(){return m_discrErrorData;}
    public double  getResizeFactor() { return m_resizeFactor; }
    public int    getNumStoredElements(){return m_numStoredElements;}
    public int    getNumStoredVertices(){return m_numStoredVertices;}
    public int    getNumContexts(){return m_numContexts;}
    public int[]  getAxisResolution(){return m_axisResolution;}
    public int getDoubleResolution() { return m_doubleResolution; }
    public int[]  getContextThresholds(){return m_contextThreshold;}
    public PdVector[] getBndBox(){return m_quantBndBox;}
    public byte[] getVertexSymbolCode(){return m_vertexCode;}
    public byte[] getElementSymbolCode(){return m_elementCode;}
    public byte[] getSplitSymbolCode(){return m_splitCode;}
    public byte[] getVertexDataCode(){return m_vertexData;}
    public byte[] getVertexColorCode(){return m_vertexColorData;}
    public byte[] getElementColorCode(){return m_elementColorData;}
    public byte[] getElementBackColorCode(){return m_elementBackColorData;}
    public byte[] getVertexNormalCode(){return m_vertexNormalData;}
    public byte[] getElementNormalCode(){return m_elementNormalData;}
    public byte[] getVertexTextureCode(){return m_vertexTextureCode;}
    public byte[] getElementTextureCode(){return m_elementTextureCode;}
    public int getNumStoredVectorFields(){return m_numStoredVectorFields;}
    /**
     * This has no bounds or null check, so an index outside the array throws. getVectorFieldCode
     * is the checked variant.
     */
    public byte[] getVectorCode(int i){return m_vectorFieldCode[i];}
    public byte[] getVectorFieldCode(int i){
    	// An index at or above the stored count returns null without any message. An error is
    	// logged only when the index is within the count but no array has been set for it.
    	if (i >= m_numStoredVectorFields){
    		return null;
    	}
    	else if (m_vectorFieldCode != null && m_vectorFieldCode.length > i && m_vectorFieldCode[i] != null){
    		return m_vectorFieldCode[i];
    	}
    	else PsDebug.error("Not enough vectors allocated for vector field.");
    	return null;
    }
    public byte[] getVertexIndexCode(){return m_vertexIndexCode;}
    public byte[] getElementIndexCode(){return m_elementIndexCode;}
    public byte[] getLocalIndexCode(){return m_localIndexCode;}

    public void setResizeFactor(double resizeFr) { m_resizeFactor = resizeFr; }
    public void setNumContexts(int numContexts){ m_numContexts = numContexts;}
    public void setDoubleResolution(int res) { m_doubleResolution = res; }
    /**
     * The array is stored by reference, not copied, so later changes by the caller show up here.
     * The other array setters behave the same way.
     */
    public void setAxisResolution(int[] res){m_axisResolution = res;}
    public void setNumStoredElements(int num){ m_numStoredElements = num;}
    public void setNumStoredVertices(int num) { m_numStoredVertices = num; }


    public void setContextThresholds(int[] thresh){m_contextThreshold = thresh;}
    public void setBndBox(PdVector[] box){m_quantBndBox = box;}
    public void setVertexSymbolCode(byte[] code){m_vertexCode = code;}
    public void setElementSymbolCode(byte[] code){m_elementCode = code;}
    public void setSplitSymbolCode(byte[] code){m_splitCode = code;}
    public void setVertexDataCode(byte[] code){m_vertexData = code;}
    public void setDiscrErrorCode(byte[] code){m_discrErrorData = code;}
    public void setVertexColorCode(byte[] code){m_vertexColorData = code;}
    public void setElementColorCode(byte[] code){m_elementColorData = code;}
    public void setElementBackColorCode(byte[] code){m_elementBackColorData = code;}
    public void setVertexNormalCode(byte[] code){m_vertexNormalData = code;}
    public void setElementNormalCode(byte[] code){m_elementNormalData = code;}
    public void setVertexTextureCode(byte[] code){m_vertexTextureCode = code;}
    public void setElementTextureCode(byte[] code){m_elementTextureCode = code;}
    public void setNumStoredVectorFields(int numFields){
    	m_numStoredVectorFields = numFields;
    	// The array is rebuilt only when its length differs from the new count. The first min(old,
    	// new) entries are kept, the rest are dropped, and new slots start out null. For example,
    	// going from 3 to 5 fields keeps entries 0 to 2 and leaves 3 and 4 null.
    	if (m_vectorFieldCode == null || numFields != m_vectorFieldCode.length){
    		byte[][] code = new byte[numFields][];
    		if (m_vectorFieldCode != null){
    			int num = Math.min(numFields, m_vectorFieldCode.length);
    			for (int i=0; i<num; i++) code[i] = m_vectorFieldCode[i];
    		}
    		m_vectorFieldCode = code;
    	}
    }

    public void setVectorFieldCode(int i, byte[] code){
    	// setNumStoredVectorFields must run first, because it allocates the slots. A negative
    	// index passes this check and then throws.
    	if (m_vectorFieldCode == null || i >= m_vectorFieldCode.length){
    		PsDebug.warning("index out of range or argument is null!");
    	}
    	else m_vectorFieldCode[i] = code;
    }
   public void setVertexIndexCode(byte[] code){m_vertexIndexCode = code;}
   public void setElementIndexCode(byte[] code){m_elementIndexCode = code;}
   public void setLocalIndexCode(byte[] code){m_localIndexCode = code;}


    /**
     * The base constructor runs first. init() is called here only for this exact class, so a
     * subclass does not initialise twice.
     */
    public PgJvzCode(){
    	super();
    	// Subclasses call init() themselves.
    	if (getClass() == PgJvzCode.class)
    		init();
    }


    /**
     * This adds nothing to the base initialisation. It is kept so that subclasses can override it
     * and chain to it.
     */
    public void init(){
    	super.init();
    }


    /**
     * Copies all Data of the given code on this code.
     * @param  code  code to copy from.
     */
    public void copy(PgJvzCode code) {
        // This is a shallow copy. Every array and the bounding box become shared with the source,
        // so writing into an array through one code also changes the other.
        m_numStoredVertices = code.getNumStoredVertices();
        m_numStoredElements = code.getNumStoredElements();
        m_numStoredVectorFields = code.getNumStoredVectorFields();
        m_quantBndBox       = code.getBndBox();
        m_doubleResolution  = code.getDoubleResolution();
        m_resizeFactor      = code.getResizeFactor();
        m_numContexts       = code.getNumContexts();
        m_contextThreshold  = code.getContextThresholds();
        m_axisResolution    = code.getAxisResolution();
        m_vertexCode        = code.getVertexSymbolCode();
        m_elementCode       = code.getElementSymbolCode();
        m_splitCode         = code.getSplitSymbolCode();
        m_vertexData        = code.getVertexDataCode();
        m_discrErrorData    = code.getDiscrErrorCode();
        m_vertexNormalData  = code.getVertexNormalCode();
        m_elementNormalData = code.getElementNormalCode();
        m_vertexColorData   = code.getVertexColorCode();
        m_elementColorData  = code.getElementColorCode();
        m_elementBackColorData  = code.getElementBackColorCode();
        m_vertexIndexCode   = code.getVertexIndexCode();
        m_elementIndexCode  = code.getElementIndexCode();
        m_localIndexCode    = code.getLocalIndexCode();
        m_vertexTextureCode = code.getVertexTextureCode();
        m_elementTextureCode = code.getElementTextureCode();
        // Make sure the vector field array is large enough.
        if (m_numStoredVectorFields > 0) setNumStoredVectorFields(m_numStoredVectorFields);
        // Slots that the source never filled become null here. The source also logs an error for
        // each such slot.
        for (int i=0; i<m_numStoredVectorFields;i++) m_vectorFieldCode[i] = code.getVectorFieldCode(i);
        // The base class data is copied last, after all the code-specific fields.
        super.copy(code);
    }


    public void copyVectorFieldAttributes(int i, PgVectorField vecField){
        // An index outside the allocated slots makes this return silently, with no warning.
        if (m_vectorFieldCode == null || i >= m_vectorFieldCode.length) return;
    	setVectorFieldName(i, vecField.getName());
    	// Only a basedOn value of 1 marks the field as element based. Every other value is treated
    	// as vertex based.
    	setVectorElementBased(i, vecField.getBasedOn() == 1);
        showVectorField(i, vecField.isVisible());
        showVectorFieldMaterials(i, vecField.isShowingIndividualMaterial());
        showVectorArrows(i, vecField.isShowingVectorArrows());
        showVectorColors(i, vecField.isShowingVectorColors());
        setGlobalVectorColor(i, vecField.getGlobalVectorColor());
        setGlobalVectorLength(i, vecField.getGlobalVectorLength());
        setGlobalVectorSize(i, vecField.getGlobalVectorSize());
    	setVectorColors(i, vecField.getVectorColors());
    }
}
