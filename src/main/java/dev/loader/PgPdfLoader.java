package dev.loader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import jv.loader.PgLoaderIf;
import jv.loader.PvDisplayOption;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuVectorGeom;

/**
 * This class provides access to write PDF files in Adobe's PDF format. PDF itself is a general
 * document format which allows to embed a wide variety of contents like images, text and vector
 * graphics, but also 3D data. The U3D format allows to store 3D polygonal geometry with certain
 * limits of usability in a single file. When inserted into a PDF document it provides direct access
 * to the 3D view with Adobe Acrobat and thus can be used for documentation and exchange purposes.
 * Note that no PDF reading facility is provided.
 *
 * @see PgU3dLoader
 */
public final class PgPdfLoader implements PgLoaderIf {

    protected PvDisplayOption m_displayOption;

    private static final boolean m_bPdfView = true;

    /**
     * Shape of medium, default: A4 portrait.
     */
    private double[] m_mediaBox;

    /**
     * A4 portrait format id.
     */
    public final static int FORMAT_A4_PORTRAIT = 0;

    /**
     * A4 landscape format id.
     */
    public final static int FORMAT_A4_LANDSCAPE = 1;

    /**
     * A3 portrait format id.
     */
    public final static int FORMAT_A3_PORTRAIT = 2;

    /**
     * A3 landscape format id.
     */
    public final static int FORMAT_A3_LANDSCAPE = 3;

    /**
     * Headline of the created PDF file. Is displayed on the page if not empty.
     */
    private String m_header;

    /**
     * Contents of the PDF page. This string will be displayed in the PDF file if not empty.
     */
    private String m_contents;

    /**
     * Position where the header will be rendered. Is of dimension 2 and contains x- and y-values.
     */
    private double[] m_headerPosition;

    /**
     * Position where the contents of the pdf page will start. Is of dimension 2 and contains x- and
     * y-values.
     */
    private double[] m_contentsPosition;

    /**
     * Flag indicating if an animated PDF should be written.
     */
    protected boolean m_bIsAnimation;

    /**
     * Storage for geometries read from file.
     */
    protected PgJvxSrc m_geomArr[];

    /**
     * Storage for Animations read from a single file.
     */
    protected PgJvxSrc m_animArr[][];

    /**
     * Set the headline of the PDF page.
     *
     * @param header headline to be displayed.
     */
    public void setHeader(String header) {
        m_header = header;
    }

    /**
     * Geometry options are ignored by this loader.
     */
    public void setGeometryOption(BitSet set) {

    }

    /**
     * Optimization of polygon lines is not supported by this loader.
     *
     * @return always false.
     */
    public boolean isEnabledOptimization() {
        return false;
    }

    /**
     * Check file version for compatibility of reader with file.
     *
     * @param reader input stream to be checked.
     * @return always true.
     */
    protected boolean parse(BufferedReader reader) {
        return true;
    }

    /**
     * Constructor.
     */
    public PgPdfLoader() {
        m_mediaBox = new double[4];
        // Default A4 portrait in PDF points.
        m_mediaBox[2] = 595.276d;
        m_mediaBox[3] = 841.89d;
        m_header = "";
        m_contents = "";
        m_headerPosition = new double[] {200.0d, 800.0d};
        m_contentsPosition = new double[] {100.0d, 700.0d};
        m_bIsAnimation = false;
    }

    /**
     * Reading PDF files is not supported.
     *
     * @param reader input stream reader to be read from.
     * @return always null.
     */
    public PgJvxSrc[] read(BufferedReader reader) {
        // Returns null, so load always reports false.
        return null;
    }

    /**
     * Reading is not supported.
     */
    public PgJvxSrc[] read(String name) {
        return null;
    }

    /**
     * Get animation array read from the file.
     *
     * @return PgJvxSrc[][] animArray.
     */
    public PgJvxSrc[][] getAnimations() {
        return m_animArr;
    }

    /**
     * Get geometry array read from the file.
     *
     * @return PgJvxSrc[] geometry array.
     */
    public PgJvxSrc[] getGeometries() {
        return m_geomArr;
    }

    /**
     * @return display option, containing camera information.
     */
    public PvDisplayOption getDisplayOption() {
        return m_displayOption;
    }

    /**
     * Set display option, containing camera information.
     *
     * @param displayOption PvDisplayOption to be set.
     */
    public void setDisplayOption(PvDisplayOption displayOption) {
        m_displayOption = displayOption;
    }

    /**
     * Write an animated u3d pdf.
     *
     * @param bAnimated flag indicating an animation.
     */
    public void setAnimation(boolean bAnimated) {
        m_bIsAnimation = bAnimated;
    }

    /**
     * Set the minimal and maximal x/y coordinates of the PDF document.
     *
     * @param x1 lower left corner's x coordinate.
     * @param y1 lower left corner's y coordinate.
     * @param x2 upper right corner's x coordinate.
     * @param y2 upper right corner's y coordinate.
     */
    public void setMediaBox(double x1, double y1, double x2, double y2) {

        m_mediaBox[0] = x1;
        m_mediaBox[1] = y1;
        m_mediaBox[2] = x2;
        m_mediaBox[3] = y2;
    }

    /**
     * Set the minimal and maximal x/y coordinates of the PDF document. Values depend on the
     * standard chosen.
     *
     * @param standard id of standard media box size.
     */
    public void setMediaBox(int standard) {
        // Unknown ids leave the width and height unchanged but still reset the origin to 0,0.
        m_mediaBox[0] = 0.0d;
        m_mediaBox[1] = 0.0d;

        switch (standard) {
            case FORMAT_A4_PORTRAIT:
                m_mediaBox[2] = 595.276d;
                m_mediaBox[3] = 841.89d;
                break;
            case FORMAT_A4_LANDSCAPE:
                m_mediaBox[2] = 841.89d;
                m_mediaBox[3] = 595.276d;
                break;
            case FORMAT_A3_PORTRAIT:
                m_mediaBox[2] = 841.89d;
                m_mediaBox[3] = 1190.552d;
                break;
            case FORMAT_A3_LANDSCAPE:
                m_mediaBox[2] = 1190.552d;
                m_mediaBox[3] = 841.89d;
                break;
        }
    }

    /**
     * Writing to a character stream is not supported.
     *
     * @param writer output stream writer to be written to.
     * @param geoms  geometry to be written.
     * @return always false.
     */
    public boolean write(Writer writer, PgJvxSrc[] geoms) throws IOException {
        return false;
    }

    /**
     * Read PgGeometry from given input stream reader.
     *
     * @param strm input stream to be read from.
     * @return true, if geometries were read.
     */
    public boolean load(BufferedReader strm) {
        m_geomArr = read(strm);
        if (m_geomArr == null) {
            return false;
        }
        return true;
    }

    /**
     * Write PgGeometry's as PDF with embedded U3D data to a stream.
     *
     * @param out      stream to be written to.
     * @param geomArr  geometry to be written.
     * @return false, if the stream is missing or a write fails, else true.
     */
    public boolean write(DataOutputStream out, PgJvxSrc[] geomArr) {
        // A missing stream and an I/O failure later in the method yield false.
        if (out == null) {
            PsDebug.warning("missing data output stream writer");
            return false;
        }

        // Index variables
        int i;

        // Create the u3d data
        PgU3dSrc u3d = new PgU3dSrc();

        // Set up display options, get the actual values and write the file
        PsPdfConfig config = new PsPdfConfig(m_displayOption);

        // The media box is always overwritten from the configuration here, so any earlier
        // setMediaBox call has no effect on the written file.
        m_mediaBox[0] = 0.0d;
        m_mediaBox[1] = 0.0d;
        m_mediaBox[2] = config.m_mediumSizeX;
        m_mediaBox[3] = config.m_mediumSizeY;
        float min[] = new float[2];
        // min holds the x range and max holds the y range, despite the names. The /Rect entry
        // below therefore receives llx, lly, urx, ury in that order.
        min[0] = (float) config.m_displayLLX;
        min[1] = (float) config.m_displayURX;
        float max[] = new float[2];
        max[0] = (float) config.m_displayLLY;
        max[1] = (float) config.m_displayURY;
        float width = min[1] - min[0];
        float height = max[1] - max[0];
        m_header = config.m_headLine;
        m_headerPosition = config.m_headLinePosition;
        int m_contentsFontSize = 12;
        int m_headerFontSize = config.m_headerFontSize;


        // Add all elements to the u3d data
        for (i = 0; i < geomArr.length; i++) {
            // Only geometries whose type is 33 are added to the U3D data; every other entry is
            // skipped silently. The element index i is passed on, so indices may have gaps.
            if (((PgGeometry) geomArr[i]).getType() == 33) {
                PgU3dLoader.addElementSet(u3d, geomArr[i], i);
            }
        }

        try {

            // Variables
            int i1 = 0;     // First file pointer
            int objNum = 1; // Object counter
            long[] xref;    // File pointer

            // Setup inclusion booleans
            boolean m_bOutlineCollection = false;
            boolean m_bHeaderCollection = true;
            // Empty or null header and contents suppress their text blocks. If both are empty, no
            // content stream object is numbered or written at all.
            if (m_header == null || m_header.equals("")) {
                m_bHeaderCollection = false;
            }
            boolean m_bContentsCollection = true;
            if (m_contents == null || m_contents.equals("")) {
                m_bContentsCollection = false;
            }
            boolean m_bFontCollection = true;
            boolean m_bViewCollection = true;
            boolean m_bBackgroundCollection = true;
            boolean m_bProjectionCollection = true;
            boolean m_bRenderModeCollection = true;
            boolean m_bLightSetCollection = true;

            // Obtain numbers of objects
            int m_nObjCatalog = objNum++;
            int m_nObjRootNode = objNum++;
            int m_nObjRootOutlineNode;
            if (m_bOutlineCollection) {
                m_nObjRootOutlineNode = objNum++;
            } else {
                m_nObjRootOutlineNode = -1;
            }

            int m_nObjPage = objNum++;

            int m_nObjCollection;
            if (m_bContentsCollection || m_bHeaderCollection) {
                m_nObjCollection = objNum++;
            } else {
                m_nObjCollection = -1;
            }

            int m_nObjFontSubType;
            if (m_bFontCollection) {
                m_nObjFontSubType = objNum++;
            } else {
                m_nObjFontSubType = -1;
            }

            int m_nObjAnnotation = objNum++;

            int m_nObj3DStream = objNum++;

            int m_nObjView;
            if (m_bViewCollection) {
                m_nObjView = objNum++;
            } else {
                m_nObjView = -1;
            }

            int m_nObjBackground;
            if (m_bBackgroundCollection) {
                m_nObjBackground = objNum++;
            } else {
                m_nObjBackground = -1;
            }

            int m_nObjCamera;
            if (m_bProjectionCollection) {
                m_nObjCamera = objNum++;
            } else {
                m_nObjCamera = -1;
            }

            int m_nObjCurrentRendering;
            if (m_bRenderModeCollection) {
                m_nObjCurrentRendering = objNum++;
            } else {
                m_nObjCurrentRendering = -1;
            }

            int m_nObjLightScheme;
            if (m_bLightSetCollection) {
                m_nObjLightScheme = objNum++;
            } else {
                m_nObjLightScheme = -1;
            }

            int m_nObjAppearance = objNum++;
            int m_nInfoTrailer = objNum++;

            // Object numbers are handed out in sequence from objNum = 1, so m_nInfoTrailer is
            // always the largest. The array is sized so it can be indexed directly by object
            // number. A disabled object gets -1 and must never be used as an index.
            xref = new long[m_nInfoTrailer + 1];

            // Write file header
            i1 += writeLine(out, "%PDF-1.6");

            // Write Catalog Dictionary
            xref[m_nObjCatalog] = i1;
            i1 += writeLine(out, "" + m_nObjCatalog + " 0 obj <<");
            i1 += writeLine(out, "/Type /Catalog");
            if (m_bOutlineCollection) {
                i1 += writeLine(out, "/Outlines " + m_nObjRootOutlineNode + " 0 R");
            }
            i1 += writeLine(out, "/Pages " + m_nObjRootNode + " 0 R");
            i1 += writeLine(out, ">>");
            i1 += writeLine(out, "endobj");

            // Write Outline Hierarchy
            if (m_bOutlineCollection) {
                xref[m_nObjRootOutlineNode] = i1;
                i1 += writeLine(out, "" + m_nObjRootOutlineNode + " 0 obj <<");
                i1 += writeLine(out, "/Type /Outlines");
                i1 += writeLine(out, "/Count 0");
                i1 += writeLine(out, ">>");
                i1 += writeLine(out, "endobj");
            }

            // Write Page Tree
            xref[m_nObjRootNode] = i1;
            i1 += writeLine(out, "" + m_nObjRootNode + " 0 obj <<");
            i1 += writeLine(out, "/Type /Pages");
            i1 += writeLine(out, "/Kids [" + m_nObjPage + " 0 R]");
            i1 += writeLine(out, "/Count 1");
            i1 += writeLine(out, ">>");
            i1 += writeLine(out, "endobj");

            // Write Page Object
            xref[m_nObjPage] = i1;
            i1 += writeLine(out, "" + m_nObjPage + " 0 obj <<");
            i1 += writeLine(out, "/Type /Page");
            i1 += writeLine(out, "/Parent " + m_nObjRootNode + " 0 R");
            i1 += writeLine(out, "/MediaBox [" + m_mediaBox[0] + " " + m_mediaBox[1] + " " + m_mediaBox[2] + " " + m_mediaBox[3] + "]");
            if (m_bContentsCollection || m_bHeaderCollection) {
                i1 += writeLine(out, "/Contents " + m_nObjCollection + " 0 R");
            }
            i1 += writeLine(out, "/Annots [" + m_nObjAnnotation + " 0 R]");
            i1 += writeLine(out, "/Resources << /ProcSet [/PDF /Text]");
            if (m_bFontCollection) {
                i1 += writeLine(out, "/Font << /F1 " + m_nObjFontSubType + " 0 R >>");
            }
            i1 += writeLine(out, ">>");
            i1 += writeLine(out, ">>");
            i1 += writeLine(out, "endobj");

            // Write Content Stream
            if (m_bContentsCollection || m_bHeaderCollection) {
                xref[m_nObjCollection] = i1;
                i1 += writeLine(out, "" + m_nObjCollection + " 0 obj <<");
                // Text is escaped before its length is measured, so /Length counts the added
                // backslashes. escapePdfString returns null on null input, but this branch is
                // reached only when the matching flag confirmed a non-empty string.
                String contentsText = escapePdfString(m_contents);
                String headerText = escapePdfString(m_header);
                String posText = "";
                int pdfContentsLength = 0;
                posText += "" + m_contentsPosition[0] + " " + m_contentsPosition[1];
                String posTextHeader = "";
                posTextHeader += "" + m_headerPosition[0] + " " + m_headerPosition[1];
                String sizeText;
                if (m_contentsFontSize > 0) {
                    sizeText = "" + m_contentsFontSize;
                } else {
                    sizeText = "12";
                }
                if (m_bContentsCollection) {
                    // The constant 29 counts the fixed operator text written around each text
                    // block: "BT", "/F1 ", " Tf", " Td", "(", ") Tj" and "ET", plus five CR LF
                    // pairs. For example, contents "Hi" at "100.0 700.0" with size "12" gives
                    // 29+2+11+2 = 44. Any change to the lines written below must update this
                    // count.
                    pdfContentsLength += 29 + contentsText.length() + posText.length() + sizeText.length();
                }
                String sizeTextHeader;
                if (m_headerFontSize > 0) {
                    sizeTextHeader = "" + m_headerFontSize;
                } else {
                    sizeTextHeader = "24";
                }
                if (m_bHeaderCollection) {
                    pdfContentsLength += 29 + headerText.length() + posTextHeader.length() + sizeTextHeader.length();
                }

                i1 += writeLine(out, "/Length " + pdfContentsLength + " >>");
                i1 += writeLine(out, "stream");
                if (m_bContentsCollection) {
                    i1 += writeLine(out, "BT");
                    i1 += writeLine(out, "/F1 " + sizeText + " Tf");
                    i1 += writeLine(out, posText + " Td");
                    i1 += writeLine(out, "(" + contentsText + ") Tj");
                    i1 += writeLine(out, "ET");
                }
                if (m_bHeaderCollection) {
                    i1 += writeLine(out, "BT");
                    i1 += writeLine(out, "/F1 " + sizeTextHeader + " Tf");
                    i1 += writeLine(out, posTextHeader + " Td");
                    i1 += writeLine(out, "(" + headerText + ") Tj");
                    i1 += writeLine(out, "ET");
                }
                i1 += writeLine(out, "endstream");
                i1 += writeLine(out, "endobj");
            }

            // Write Font Subtype
            if (m_bFontCollection) {
                xref[m_nObjFontSubType] = i1;
                i1 += writeLine(out, "" + m_nObjFontSubType + " 0 obj <<");
                i1 += writeLine(out, "/Type /Font");
                i1 += writeLine(out, "/Subtype /Type1");
                i1 += writeLine(out, "/Name /F1");
                i1 += writeLine(out, "/BaseFont /Helvetica");
                i1 += writeLine(out, ">>");
                i1 += writeLine(out, "endobj");
            }

            // Write 3D Annotation

            xref[m_nObjAnnotation] = i1;
            i1 += writeLine(out, "" + m_nObjAnnotation + " 0 obj <<");
            i1 += writeLine(out, "/Type /Annot");
            i1 += writeLine(out, "/Subtype /3D");
            i1 += writeLine(out, "/Rect [" + min[0] + " " + max[0] + " " + min[1] + " " + max[1] + "]");
            i1 += writeLine(out, "/3DB [" + "0"     + " " + "0"     + " " +
                    width + " " + height + "]");
            i1 += writeLine(out, "/F 4");
            i1 += writeLine(out, "/Contents (3D Object (model/u3d))");
            i1 += writeLine(out, "/P " + m_nObjPage + " 0 R");
            i1 += writeLine(out, "/AP << /N " + m_nObjAppearance + " 0 R >>");
            i1 += writeLine(out, "/3DA <<");
            i1 += writeLine(out, "/A/PV");
            i1 += writeLine(out, "/D/PI");
            i1 += writeLine(out, "/DIS/U");
            i1 += writeLine(out, ">>");
            i1 += writeLine(out, "/3DI true");
            i1 += writeLine(out, "/3DD " + m_nObj3DStream + " 0 R");
            i1 += writeLine(out, ">>");
            i1 += writeLine(out, "endobj");

            // Write 3D Stream Dictionary
            xref[m_nObj3DStream] = i1;
            i1 += writeLine(out, "" + m_nObj3DStream + " 0 obj <<");
            i1 += writeLine(out, "/Type /3D");
            if (m_bViewCollection) {
                i1 += writeLine(out, "/VA [" + m_nObjView + " 0 R]");
                i1 += writeLine(out, "/DV /F");
            }
            i1 += writeLine(out, "/Subtype /U3D");
            // Write Stream Dictionary Length
            u3d.computeFileSize();
            String fileSize = Long.toString(u3d.m_header.m_fileSize);
            i1 += writeLine(out, "/Length " + fileSize);
            i1 += writeLine(out, ">>");
            // Write U3D Data Stream
            i1 += writeLine(out, "stream");

            u3d.write(out);
            i1 += u3d.m_header.m_fileSize;

            i1 += writeLine(out, "endstream");
            i1 += writeLine(out, "endobj");

            // Write 3D View
            if (m_bViewCollection) {
                xref[m_nObjView] = i1;
                i1 += writeLine(out, "" + m_nObjView + " 0 obj <<");
                if (m_bBackgroundCollection) {
                    i1 += writeLine(out, "/BG " + m_nObjBackground + " 0 R");
                }
                if (m_bProjectionCollection) {
                    i1 += writeLine(out, "/P " + m_nObjCamera + " 0 R");
                }
                if (m_displayOption != null) {
                    NumberFormat format = new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.ENGLISH));
                    String c2w = "/C2W[";
                    PdVector interest = m_displayOption.getCameraInterest(0);
                    PdVector posit = m_displayOption.getCameraPosition(0);
                    PdVector line = PdVector.subNew(interest, posit);
                    line.normalize();
                    PdVector up = new PdVector(0, 0, 1);
                    PdVector side = new PdVector(3);
                    PdVector ortho;

                    // This finds an up vector orthogonal to the viewing line. If the line is
                    // parallel to the current up, the orthogonal part cannot be normalized, so up
                    // is nudged and the projection is tried again.
                    ortho = up.orthogonalPart(null, line);
                    if (!ortho.normalize()) {
                        up.m_data[1] += 1;
                        ortho = up.orthogonalPart(null, line);
                        if (!ortho.normalize()) {
                            up.m_data[2] += 1;
                            ortho = up.orthogonalPart(null, line);
                            if (!ortho.normalize()) {
                                up.m_data[2] += 1;
                                ortho = up.orthogonalPart(null, line);
                            }
                        }
                    }

                    up.copy(ortho);
                    // The camera roll is given in degrees and is converted to radians. It is
                    // applied negatively around the viewing line before the side axis is built
                    // from the cross product.
                    PuVectorGeom.rotatePointAroundVector(ortho, up, line,
                        -m_displayOption.getCameraRoll(0) * Math.PI / 180);
                    side.cross(line, ortho);

                    PdMatrix trans = new PdMatrix(4);
                    for (int c = 0; c < 3; ++c) {
                        trans.m_data[0][c] = side.m_data[c];
                        trans.m_data[1][c] = ortho.m_data[c];
                        trans.m_data[2][c] = line.m_data[c];
                        trans.m_data[3][c] = posit.m_data[c];
                    }
                    double dist = PdVector.dist(posit, interest);
                    trans.m_data[3][3] = 1;
                    // /C2W takes 12 numbers: the three axis rows, then the position, as columns 0
                    // to 2 of each row. The format uses the English locale so the decimal
                    // separator is always a dot, and the final value gets no trailing space.
                    for (int r = 0; r < 4; ++r) {
                        for (int c = 0; c < 3; ++c) {
                            c2w = c2w + format.format(trans.m_data[r][c]);
                            if (r != 3 || c != 2) {
                                c2w = c2w + " ";
                            }
                        }
                    }
                    i1 += writeLine(out, c2w + "]");

                    i1 += writeLine(out, "/CO " + dist);
                }
                if (m_bRenderModeCollection) {
                    i1 += writeLine(out, "/RM " + m_nObjCurrentRendering + " 0 R");
                }
                i1 += writeLine(out, "/XN(" + "Default View" + ")");
                if (m_bLightSetCollection) {
                    i1 += writeLine(out, "/LS " + m_nObjLightScheme + " 0 R");
                }
                i1 += writeLine(out, "/Type/3DView");
                i1 += writeLine(out, "/MS/M");
                i1 += writeLine(out, ">>");
                i1 += writeLine(out, "endobj");
            }

            // Write Shading Colour Dictionary
            if (m_bBackgroundCollection) {
                xref[m_nObjBackground] = i1;
                i1 += writeLine(out, "" + m_nObjBackground + " 0 obj <<");
                i1 += writeLine(out, "/Subtype/SC");
                i1 += writeLine(out, "/C[1.0 1.0 1.0]");
                i1 += writeLine(out, ">>");
                i1 += writeLine(out, "endobj");
            }

            // Write Projection
            if (m_bProjectionCollection) {
                xref[m_nObjCamera] = i1;
                i1 += writeLine(out, "" + m_nObjCamera + " 0 obj <<");
                i1 += writeLine(out, "/Subtype/P");
                i1 += writeLine(out, "/CS /ANF");
                double fov = 20 * 1.75;
                if (m_displayOption != null) {
                    // The stored field of view is converted to degrees as 360/pi * atan(f/2). It
                    // is then doubled on output, so the default 35 is written as 70.
                    fov = 360 / Math.PI * Math.atan(m_displayOption.getCameraFieldOfView(0) * 0.5);
                }
                i1 += writeLine(out, "/FOV " + fov * 2);
                i1 += writeLine(out, "/PS /Min");
                i1 += writeLine(out, ">>");
                i1 += writeLine(out, "endobj");
            }

            // Write Current Rendering Mode
            if (m_bRenderModeCollection) {
                xref[m_nObjCurrentRendering] = i1;
                i1 += writeLine(out, "" + m_nObjCurrentRendering + " 0 obj <<");
                i1 += writeLine(out, "/Subtype/Solid");
                i1 += writeLine(out, "/Type/3DRenderMode");
                i1 += writeLine(out, ">>");
                i1 += writeLine(out, "endobj");
            }

            // Write Light Scheme
            if (m_bLightSetCollection) {
                xref[m_nObjLightScheme] = i1;
                i1 += writeLine(out, "" + m_nObjLightScheme + " 0 obj <<");
                i1 += writeLine(out, "/Subtype/White");
                i1 += writeLine(out, "/Type/3DLightingScheme");
                i1 += writeLine(out, ">>");
                i1 += writeLine(out, "endobj");
            }

            // Write Appearance Stream Dictionary
            xref[m_nObjAppearance] = i1;
            i1 += writeLine(out, "" + m_nObjAppearance + " 0 obj <<");
            i1 += writeLine(out, "/Subtype/Form");
            i1 += writeLine(out, "/FormType 1");
            i1 += writeLine(out, "/BBox [0 0 1000 1000]");
            i1 += writeLine(out, "/Matrix [1 0 0 1 0 0]");
            i1 += writeLine(out, "/Resources << /ProcSet [/PDF] >>");
            // 51 is the byte count of the six fixed lines of the stream below, each including its
            // CR LF. It must change with them.
            i1 += writeLine(out, "/Length 51");
            i1 += writeLine(out, ">>");
            i1 += writeLine(out, "stream");
            i1 += writeLine(out, "0.8 sc");
            i1 += writeLine(out, "0 0 m");
            i1 += writeLine(out, "0 1000 l");
            i1 += writeLine(out, "1000 1000 l");
            i1 += writeLine(out, "1000 0 l");
            i1 += writeLine(out, "f");
            i1 += writeLine(out, "endstream");
            i1 += writeLine(out, "endobj");

            // Write Info Dictionary
            xref[m_nInfoTrailer] = i1;
            i1 += writeLine(out, "" + m_nInfoTrailer + " 0 obj <<");
            i1 += writeLine(out, "/Creator (" + PsConfig.getProgramAndVersion() + ")");
            i1 += writeLine(out, "/Producer (" + PsConfig.getProgramAndVersion() + ")");

            Calendar cal = new GregorianCalendar();
            String dateString = "";
            int number = cal.get(Calendar.YEAR);
            if (number > 999 && number < 10000) {
                dateString += "" + number;
            } else {
                dateString += "1980";
            }
            number = cal.get(Calendar.MONTH) + 1;
            if (number > 0 && number < 13) {
                if (number < 10) {
                    dateString += "0";
                }
                dateString += "" + number;
            } else {
                dateString += "01";
            }
            number = cal.get(Calendar.DAY_OF_MONTH);
            if (number > 0 && number < 32) {
                if (number < 10) {
                    dateString += "0";
                }
                dateString += "" + number;
            } else {
                dateString += "01";
            }
            number = cal.get(Calendar.HOUR_OF_DAY);
            if (number > -1 && number < 24) {
                if (number < 10) {
                    dateString += "0";
                }
                dateString += "" + number;
            } else {
                dateString += "00";
            }
            number = cal.get(Calendar.MINUTE);
            if (number > -1 && number < 60) {
                if (number < 10) {
                    dateString += "0";
                }
                dateString += "" + number;
            } else {
                dateString += "00";
            }
            number = cal.get(Calendar.SECOND);
            if (number > -1 && number < 60) {
                if (number < 10) {
                    dateString += "0";
                }
                dateString += "" + number;
            } else {
                dateString += "00";
            }
            int zone = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            dateString += zone < 0 ? "-" : "+";
            // The zone offset, with daylight saving, is converted to its sign, hours and minutes.
            // The date components fall back to fixed values when they are out of range, which
            // keeps the D: string at a fixed width.
            number = Math.abs(zone) / 3600000;
            if (number > -1 && number < 24) {
                if (number < 10) {
                    dateString += "0";
                }
                dateString += "" + number + "'";
            } else {
                dateString += "00'";
            }
            number = (Math.abs(zone) - number * 3600000) / 60000;
            if (number > -1 && number < 60) {
                if (number < 10) {
                    dateString += "0";
                }
                dateString += "" + number + "'";
            } else {
                dateString += "00'";
            }
            i1 += writeLine(out, "/CreationDate(D:" + dateString + ")");
            i1 += writeLine(out, "/ModDate(D:" + dateString + ")");
            i1 += writeLine(out, "/Title (" + escapePdfString(m_header) + ")");
            i1 += writeLine(out, ">>");
            i1 += writeLine(out, "endobj");

            // Start of the cross reference table, referenced by startxref
            xref[0] = i1;

            // Write Cross Reference Table
            writeLine(out, "xref");
            writeLine(out, "0 " + (m_nInfoTrailer + 1));
            writeLine(out, "0000000000 65535 f");
            byte b[] = new byte[10];
            // Each entry is a fixed 20-byte record: 10 zero-padded decimal digits, then " 00000
            // n", then CR LF. Digits are filled from the right, so an offset of 1234 becomes
            // 0000001234. Offsets of 10^10 or more would lose their leading digits. The loop also
            // consumes xref[i], dividing it down to the remaining high part.
            for (i = 1; i < m_nInfoTrailer + 1; ++i) {
                int c = 0;
                while (true) {
                    if (xref[i] % 10 == 0) {
                        b[9 - c] = 0x30;
                    } else if (xref[i] % 10 == 1) {
                        b[9 - c] = 0x31;
                    } else if (xref[i] % 10 == 2) {
                        b[9 - c] = 0x32;
                    } else if (xref[i] % 10 == 3) {
                        b[9 - c] = 0x33;
                    } else if (xref[i] % 10 == 4) {
                        b[9 - c] = 0x34;
                    } else if (xref[i] % 10 == 5) {
                        b[9 - c] = 0x35;
                    } else if (xref[i] % 10 == 6) {
                        b[9 - c] = 0x36;
                    } else if (xref[i] % 10 == 7) {
                        b[9 - c] = 0x37;
                    } else if (xref[i] % 10 == 8) {
                        b[9 - c] = 0x38;
                    } else {
                        b[9 - c] = 0x39;
                    }
                    xref[i] /= 10;
                    ++c;
                    if (c > 9) {
                        break;
                    }
                }
                out.write(b);
                out.writeBytes(" 00000 n");
                out.write('\r');
                out.write('\n');
            }

            // Write File Trailer
            writeLine(out, "trailer <<");
            writeLine(out, "/Size " + (m_nInfoTrailer + 1));
            writeLine(out, "/Root " + m_nObjCatalog + " 0 R");
            writeLine(out, "/Info " + m_nInfoTrailer + " 0 R");
            writeLine(out, ">>");

            // Write R Trailer
            writeLine(out, "startxref");
            writeLine(out, Long.toString(xref[0]));
            out.writeBytes("%%EOF");
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Set the text to be displayed on the PDF page.
     *
     * @param contents text to be displayed.
     */
    public void setContents(String contents) {
        m_contents = contents;
    }

    /**
     * Private method that writes one line to the file stream.
     *
     * @return number of bytes written.
     */
    private int writeLine(DataOutputStream out, String line) throws IOException {
        out.writeBytes(line);
        // Lines end in CR LF, which is two bytes, and the return value counts those two bytes.
        out.write('\r');
        out.write('\n');
        return line.length() + 2;
    }

    /**
     * Escape backslashes and parentheses so that text can be placed inside a PDF literal string.
     *
     * @return escaped text, or null if the text is null.
     */
    private static String escapePdfString(String text) {
        if (text == null) {
            return null;
        }
        // Backslash and both parentheses are prefixed with a backslash so that the text cannot end
        // the literal string early.
        StringBuffer buf = new StringBuffer();
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '\\' || ch == '(' || ch == ')') {
                buf.append('\\');
            }
            buf.append(ch);
        }
        return buf.toString();
    }

    /**
     * @return true, if an animated PDF should be written.
     */
    public boolean isAnimation() {
        return m_bIsAnimation;
    }

    /**
     * Specialized geometries are not supported by this loader.
     *
     * @return always null.
     */
    public PgGeometryIf[] getSpecializedGeometries() {
        return null;
    }
}
