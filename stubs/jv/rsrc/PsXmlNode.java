/* Stand-in for the host geometry library: one element of a parsed XML tree. */
package jv.rsrc;

import org.w3c.dom.Element;

public class PsXmlNode {
	final Element m_element;

	PsXmlNode(Element element) {
		m_element = element;
	}
	/** The element name. */
	public String getType() {
		return m_element.getTagName();
	}
	/** The value of the attribute, or null when the element has none of that name. */
	public String getAttribute(String key) {
		return m_element.hasAttribute(key) ? m_element.getAttribute(key) : null;
	}
	/** The text inside the element. */
	public String getText() {
		return m_element.getTextContent();
	}
}
