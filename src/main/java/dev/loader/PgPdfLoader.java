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
        float xRange[] = new float[2];
        // The /Rect entry below receives llx, lly, urx, ury in that order.
        xRange[0] = (float) config.m_displayLLX;
        xRange[1] = (float) config.m_displayURX;
        float yRange[] = new float[2];
        yRange[0] = (float) config.m_displayLLY;
        yRange[1] = (float) config.m_displayURY;
        float width = xRange[1] - xRange[0];
        float height = yRange[1] - yRange[0];
        m_header = config.m_headLine;
        m_headerPosition = config.m_headLinePosition;
        int contentsFontSize = 12;
        int headerFontSize = config.m_headerFontSize;


        // Add all elements to the u3d data
        for (i = 0; i < geomArr.length; i++) {
            // Only geometries whose type is 33 are added to the U3D data; every other entry is
            // skipped silently. The element index i is passed on, so indices may have gaps.
            if (geomArr[i].getType() == 33) {
                PgU3dLoader.addElementSet(u3d, geomArr[i], i);
            }
        }

        try {

            // Variables
            int offset = 0;     // Byte offset in the file
            int objNum = 1; // Object counter
            long[] xref;    // File pointer

            // Setup inclusion booleans
            boolean bOutlineCollection = false;
            boolean bHeaderCollection = true;
            // Empty or null header and contents suppress their text blocks. If both are empty, no
            // content stream object is numbered or written at all.
            if (m_header == null || m_header.equals("")) {
                bHeaderCollection = false;
            }
            boolean bContentsCollection = true;
            if (m_contents == null || m_contents.equals("")) {
                bContentsCollection = false;
            }
            boolean bFontCollection = true;
            boolean bViewCollection = true;
            boolean bBackgroundCollection = true;
            boolean bProjectionCollection = true;
            boolean bRenderModeCollection = true;
            boolean bLightSetCollection = true;

            // Obtain numbers of objects
            int nObjCatalog = objNum++;
            int nObjRootNode = objNum++;
            int nObjRootOutlineNode;
            if (bOutlineCollection) {
                nObjRootOutlineNode = objNum++;
            } else {
                nObjRootOutlineNode = -1;
            }

            int nObjPage = objNum++;

            int nObjCollection;
            if (bContentsCollection || bHeaderCollection) {
                nObjCollection = objNum++;
            } else {
                nObjCollection = -1;
            }

            int nObjFontSubType;
            if (bFontCollection) {
                nObjFontSubType = objNum++;
            } else {
                nObjFontSubType = -1;
            }

            int nObjAnnotation = objNum++;

            int nObj3DStream = objNum++;

            int nObjView;
            if (bViewCollection) {
                nObjView = objNum++;
            } else {
                nObjView = -1;
            }

            int nObjBackground;
            if (bBackgroundCollection) {
                nObjBackground = objNum++;
            } else {
                nObjBackground = -1;
            }

            int nObjCamera;
            if (bProjectionCollection) {
                nObjCamera = objNum++;
            } else {
                nObjCamera = -1;
            }

            int nObjCurrentRendering;
            if (bRenderModeCollection) {
                nObjCurrentRendering = objNum++;
            } else {
                nObjCurrentRendering = -1;
            }

            int nObjLightScheme;
            if (bLightSetCollection) {
                nObjLightScheme = objNum++;
            } else {
                nObjLightScheme = -1;
            }

            int nObjAppearance = objNum++;
            int nInfoTrailer = objNum++;

            // Object numbers are handed out in sequence from objNum = 1, so nInfoTrailer is
            // always the largest. The array is sized so it can be indexed directly by object
            // number. A disabled object gets -1 and must never be used as an index.
            xref = new long[nInfoTrailer + 1];

            // Write file header
            offset += writeLine(out, "%PDF-1.6");

            // Write Catalog Dictionary
            xref[nObjCatalog] = offset;
            offset += writeLine(out, "" + nObjCatalog + " 0 obj <<");
            offset += writeLine(out, "/Type /Catalog");
            if (bOutlineCollection) {
                offset += writeLine(out, "/Outlines " + nObjRootOutlineNode + " 0 R");
            }
            offset += writeLine(out, "/Pages " + nObjRootNode + " 0 R");
            offset += writeLine(out, ">>");
            offset += writeLine(out, "endobj");

            // Write Outline Hierarchy
            if (bOutlineCollection) {
                xref[nObjRootOutlineNode] = offset;
                offset += writeLine(out, "" + nObjRootOutlineNode + " 0 obj <<");
                offset += writeLine(out, "/Type /Outlines");
                offset += writeLine(out, "/Count 0");
                offset += writeLine(out, ">>");
                offset += writeLine(out, "endobj");
            }

            // Write Page Tree
            xref[nObjRootNode] = offset;
            offset += writeLine(out, "" + nObjRootNode + " 0 obj <<");
            offset += writeLine(out, "/Type /Pages");
            offset += writeLine(out, "/Kids [" + nObjPage + " 0 R]");
            offset += writeLine(out, "/Count 1");
            offset += writeLine(out, ">>");
            offset += writeLine(out, "endobj");

            // Write Page Object
            xref[nObjPage] = offset;
            offset += writeLine(out, "" + nObjPage + " 0 obj <<");
            offset += writeLine(out, "/Type /Page");
            offset += writeLine(out, "/Parent " + nObjRootNode + " 0 R");
            offset += writeLine(out, "/MediaBox [" + m_mediaBox[0] + " " + m_mediaBox[1] + " " + m_mediaBox[2] + " " + m_mediaBox[3] + "]");
            if (bContentsCollection || bHeaderCollection) {
                offset += writeLine(out, "/Contents " + nObjCollection + " 0 R");
            }
            offset += writeLine(out, "/Annots [" + nObjAnnotation + " 0 R]");
            offset += writeLine(out, "/Resources << /ProcSet [/PDF /Text]");
            if (bFontCollection) {
                offset += writeLine(out, "/Font << /F1 " + nObjFontSubType + " 0 R >>");
            }
            offset += writeLine(out, ">>");
            offset += writeLine(out, ">>");
            offset += writeLine(out, "endobj");

            // Write Content Stream
            if (bContentsCollection || bHeaderCollection) {
                xref[nObjCollection] = offset;
                offset += writeLine(out, "" + nObjCollection + " 0 obj <<");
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
                if (contentsFontSize > 0) {
                    sizeText = "" + contentsFontSize;
                } else {
                    sizeText = "12";
                }
                if (bContentsCollection) {
                    // The constant 29 counts the fixed operator text written around each text
                    // block: "BT", "/F1 ", " Tf", " Td", "(", ") Tj" and "ET", plus five CR LF
                    // pairs. For example, contents "Hi" at "100.0 700.0" with size "12" gives
                    // 29+2+11+2 = 44. Any change to the lines written below must update this
                    // count.
                    pdfContentsLength += 29 + contentsText.length() + posText.length() + sizeText.length();
                }
                String sizeTextHeader;
                if (headerFontSize > 0) {
                    sizeTextHeader = "" + headerFontSize;
                } else {
                    sizeTextHeader = "24";
                }
                if (bHeaderCollection) {
                    pdfContentsLength += 29 + headerText.length() + posTextHeader.length() + sizeTextHeader.length();
                }

                offset += writeLine(out, "/Length " + pdfContentsLength + " >>");
                offset += writeLine(out, "stream");
                if (bContentsCollection) {
                    offset += writeLine(out, "BT");
                    offset += writeLine(out, "/F1 " + sizeText + " Tf");
                    offset += writeLine(out, posText + " Td");
                    offset += writeLine(out, "(" + contentsText + ") Tj");
                    offset += writeLine(out, "ET");
                }
                if (bHeaderCollection) {
                    offset += writeLine(out, "BT");
                    offset += writeLine(out, "/F1 " + sizeTextHeader + " Tf");
                    offset += writeLine(out, posTextHeader + " Td");
                    offset += writeLine(out, "(" + headerText + ") Tj");
                    offset += writeLine(out, "ET");
                }
                offset += writeLine(out, "endstream");
                offset += writeLine(out, "endobj");
            }

            // Write Font Subtype
            if (bFontCollection) {
                xref[nObjFontSubType] = offset;
                offset += writeLine(out, "" + nObjFontSubType + " 0 obj <<");
                offset += writeLine(out, "/Type /Font");
                offset += writeLine(out, "/Subtype /Type1");
                offset += writeLine(out, "/Name /F1");
                offset += writeLine(out, "/BaseFont /Helvetica");
                offset += writeLine(out, ">>");
                offset += writeLine(out, "endobj");
            }

            // Write 3D Annotation

            xref[nObjAnnotation] = offset;
            offset += writeLine(out, "" + nObjAnnotation + " 0 obj <<");
            offset += writeLine(out, "/Type /Annot");
            offset += writeLine(out, "/Subtype /3D");
            offset += writeLine(out, "/Rect [" + xRange[0] + " " + yRange[0] + " " + xRange[1] + " " + yRange[1] + "]");
            offset += writeLine(out, "/3DB [" + "0"     + " " + "0"     + " " +
                    width + " " + height + "]");
            offset += writeLine(out, "/F 4");
            offset += writeLine(out, "/Contents (3D Object (model/u3d))");
            offset += writeLine(out, "/P " + nObjPage + " 0 R");
            offset += writeLine(out, "/AP << /N " + nObjAppearance + " 0 R >>");
            offset += writeLine(out, "/3DA <<");
            offset += writeLine(out, "/A/PV");
            offset += writeLine(out, "/D/PI");
            offset += writeLine(out, "/DIS/U");
            offset += writeLine(out, ">>");
            offset += writeLine(out, "/3DI true");
            offset += writeLine(out, "/3DD " + nObj3DStream + " 0 R");
            offset += writeLine(out, ">>");
            offset += writeLine(out, "endobj");

            // Write 3D Stream Dictionary
            xref[nObj3DStream] = offset;
            offset += writeLine(out, "" + nObj3DStream + " 0 obj <<");
            offset += writeLine(out, "/Type /3D");
            if (bViewCollection) {
                offset += writeLine(out, "/VA [" + nObjView + " 0 R]");
                offset += writeLine(out, "/DV /F");
            }
            offset += writeLine(out, "/Subtype /U3D");
            // Write Stream Dictionary Length
            u3d.computeFileSize();
            String fileSize = Long.toString(u3d.m_header.m_fileSize);
            offset += writeLine(out, "/Length " + fileSize);
            offset += writeLine(out, ">>");
            // Write U3D Data Stream
            offset += writeLine(out, "stream");

            u3d.write(out);
            offset += u3d.m_header.m_fileSize;

            offset += writeLine(out, "endstream");
            offset += writeLine(out, "endobj");

            // Write 3D View
            if (bViewCollection) {
                xref[nObjView] = offset;
                offset += writeLine(out, "" + nObjView + " 0 obj <<");
                if (bBackgroundCollection) {
                    offset += writeLine(out, "/BG " + nObjBackground + " 0 R");
                }
                if (bProjectionCollection) {
                    offset += writeLine(out, "/P " + nObjCamera + " 0 R");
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
                    offset += writeLine(out, c2w + "]");

                    offset += writeLine(out, "/CO " + dist);
                }
                if (bRenderModeCollection) {
                    offset += writeLine(out, "/RM " + nObjCurrentRendering + " 0 R");
                }
                offset += writeLine(out, "/XN(" + "Default View" + ")");
                if (bLightSetCollection) {
                    offset += writeLine(out, "/LS " + nObjLightScheme + " 0 R");
                }
                offset += writeLine(out, "/Type/3DView");
                offset += writeLine(out, "/MS/M");
                offset += writeLine(out, ">>");
                offset += writeLine(out, "endobj");
            }

            // Write Shading Colour Dictionary
            if (bBackgroundCollection) {
                xref[nObjBackground] = offset;
                offset += writeLine(out, "" + nObjBackground + " 0 obj <<");
                offset += writeLine(out, "/Subtype/SC");
                offset += writeLine(out, "/C[1.0 1.0 1.0]");
                offset += writeLine(out, ">>");
                offset += writeLine(out, "endobj");
            }

            // Write Projection
            if (bProjectionCollection) {
                xref[nObjCamera] = offset;
                offset += writeLine(out, "" + nObjCamera + " 0 obj <<");
                offset += writeLine(out, "/Subtype/P");
                offset += writeLine(out, "/CS /ANF");
                double fov = 20 * 1.75;
                if (m_displayOption != null) {
                    // The stored field of view is converted to degrees as 360/pi * atan(f/2). It
                    // is then doubled on output, so the default 35 is written as 70.
                    fov = 360 / Math.PI * Math.atan(m_displayOption.getCameraFieldOfView(0) * 0.5);
                }
                offset += writeLine(out, "/FOV " + fov * 2);
                offset += writeLine(out, "/PS /Min");
                offset += writeLine(out, ">>");
                offset += writeLine(out, "endobj");
            }

            // Write Current Rendering Mode
            if (bRenderModeCollection) {
                xref[nObjCurrentRendering] = offset;
                offset += writeLine(out, "" + nObjCurrentRendering + " 0 obj <<");
                offset += writeLine(out, "/Subtype/Solid");
                offset += writeLine(out, "/Type/3DRenderMode");
                offset += writeLine(out, ">>");
                offset += writeLine(out, "endobj");
            }

            // Write Light Scheme
            if (bLightSetCollection) {
                xref[nObjLightScheme] = offset;
                offset += writeLine(out, "" + nObjLightScheme + " 0 obj <<");
                offset += writeLine(out, "/Subtype/White");
                offset += writeLine(out, "/Type/3DLightingScheme");
                offset += writeLine(out, ">>");
                offset += writeLine(out, "endobj");
            }

            // Write Appearance Stream Dictionary
            xref[nObjAppearance] = offset;
            offset += writeLine(out, "" + nObjAppearance + " 0 obj <<");
            offset += writeLine(out, "/Subtype/Form");
            offset += writeLine(out, "/FormType 1");
            offset += writeLine(out, "/BBox [0 0 1000 1000]");
            offset += writeLine(out, "/Matrix [1 0 0 1 0 0]");
            offset += writeLine(out, "/Resources << /ProcSet [/PDF] >>");
            // 51 is the byte count of the six fixed lines of the stream below, each including its
            // CR LF. It must change with them.
            offset += writeLine(out, "/Length 51");
            offset += writeLine(out, ">>");
            offset += writeLine(out, "stream");
            offset += writeLine(out, "0.8 sc");
            offset += writeLine(out, "0 0 m");
            offset += writeLine(out, "0 1000 l");
            offset += writeLine(out, "1000 1000 l");
            offset += writeLine(out, "1000 0 l");
            offset += writeLine(out, "f");
            offset += writeLine(out, "endstream");
            offset += writeLine(out, "endobj");

            // Write Info Dictionary
            xref[nInfoTrailer] = offset;
            offset += writeLine(out, "" + nInfoTrailer + " 0 obj <<");
            offset += writeLine(out, "/Creator (" + PsConfig.getProgramAndVersion() + ")");
            offset += writeLine(out, "/Producer (" + PsConfig.getProgramAndVersion() + ")");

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
            offset += writeLine(out, "/CreationDate(D:" + dateString + ")");
            offset += writeLine(out, "/ModDate(D:" + dateString + ")");
            offset += writeLine(out, "/Title (" + escapePdfString(m_header) + ")");
            offset += writeLine(out, ">>");
            offset += writeLine(out, "endobj");

            // Start of the cross reference table, referenced by startxref
            xref[0] = offset;

            // Write Cross Reference Table
            writeLine(out, "xref");
            writeLine(out, "0 " + (nInfoTrailer + 1));
            writeLine(out, "0000000000 65535 f");
            byte b[] = new byte[10];
            // Each entry is a fixed 20-byte record: 10 zero-padded decimal digits, then " 00000
            // n", then CR LF. Digits are filled from the right, so an offset of 1234 becomes
            // 0000001234. Offsets of 10^10 or more would lose their leading digits. The loop also
            // consumes xref[i], dividing it down to the remaining high part.
            for (i = 1; i < nInfoTrailer + 1; ++i) {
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
            writeLine(out, "/Size " + (nInfoTrailer + 1));
            writeLine(out, "/Root " + nObjCatalog + " 0 R");
            writeLine(out, "/Info " + nInfoTrailer + " 0 R");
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
