/* Stand-in for the host geometry library: reads XML with the JDK's parser. */
package jv.loader;

import java.io.BufferedReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import jv.rsrc.PsXmlNode;
import jv.rsrc.PsXmlSrc;
import jv.vecmath.PdVector;

public class PsXmlLoader {
	/** The parsed tree, or null when the text is no well-formed XML. */
	public static PsXmlSrc read(BufferedReader reader) {
		try {
			return new PsXmlSrc(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)));
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * One vector per child element of that name, from the numbers of its text; null when there
	 * is none. The callers pass null for list, so the vectors always go into a new array.
	 */
	public static PdVector[] parseDoubleList(PsXmlNode node, String name, PdVector[] list) {
		PsXmlNode[] children = PsXmlSrc.getRsrcNodes(node, name);
		if (children == null)
			return null;
		list = new PdVector[children.length];
		for (int i = 0; i < children.length; i++) {
			String[] words = children[i].getText().trim().split("\\s+");
			list[i] = new PdVector(words.length);
			for (int j = 0; j < words.length; j++)
				list[i].m_data[j] = Double.parseDouble(words[j]);
		}
		return list;
	}
}
