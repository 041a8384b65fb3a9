/* Stand-in for the host geometry library: base of named objects. */
package jv.object;

public class PsObject {
	private String m_name;

	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}
	/** Resets the object; subclasses extend it. */
	public void init() {
	}
}
