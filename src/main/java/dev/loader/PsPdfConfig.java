package dev.loader;

import jv.loader.PvDisplayOption;

/**
 * Page layout of a PDF written by PgPdfLoader: an A4 portrait page in PDF points with the 3D view
 * inside it, and the headline.
 */
public final class PsPdfConfig {

	/**
	 * A4 in points at 72 per inch: 210 x 297 mm.
	 */
	public double m_mediumSizeX = 595.276d;
	public double m_mediumSizeY = 841.89d;
	/** Rectangle of the 3D view on the page. */
	public double m_displayLLX = 50.0d;
	public double m_displayLLY = 100.0d;
	public double m_displayURX = 545.0d;
	public double m_displayURY = 680.0d;
	public String m_headLine = "";
	/**
	 * The headline sits 800 points up from the bottom edge, near the top of the page.
	 */
	public double[] m_headLinePosition = {200.0d, 800.0d};
	public int m_headerFontSize = 24;

	/**
	 * The display option holds the camera only, which PgPdfLoader reads itself, so the layout
	 * keeps these defaults.
	 */
	public PsPdfConfig(PvDisplayOption option) {
	}
}
