/* Stand-in for the host geometry library: a parsed XML tree. */
package jv.rsrc;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PsXmlSrc {
	private final Document m_document;

	public PsXmlSrc(Document document) {
		m_document = document;
	}
	public PsXmlNode getRootNode() {
		Element root = m_document.getDocumentElement();
		return root == null ? null : new PsXmlNode(root);
	}
	/** The first child element of that name, or null. */
	public static PsXmlNode getRsrcNode(PsXmlNode node, String name) {
		PsXmlNode[] nodes = getRsrcNodes(node, name);
		return nodes == null ? null : nodes[0];
	}
	/** All child elements of that name, or null when there is none. */
	public static PsXmlNode[] getRsrcNodes(PsXmlNode node, String name) {
		ArrayList<PsXmlNode> list = new ArrayList<>();
		for (Node child = node.m_element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element && ((Element) child).getTagName().equals(name))
				list.add(new PsXmlNode((Element) child));
		return list.isEmpty() ? null : list.toArray(new PsXmlNode[0]);
	}
}
