/* Stand-in for the host geometry library: the camera settings of a display, one per index. */
package jv.loader;

import java.util.HashMap;

import jv.vecmath.PdVector;

public class PvDisplayOption {
	private final HashMap<Integer, PdVector> m_interest = new HashMap<>();
	private final HashMap<Integer, PdVector> m_position = new HashMap<>();
	private final HashMap<Integer, Double> m_fieldOfView = new HashMap<>();

	public PdVector getCameraInterest(int i) {
		return m_interest.get(i);
	}
	public void setCameraInterest(int i, PdVector interest) {
		m_interest.put(i, interest);
	}
	public PdVector getCameraPosition(int i) {
		return m_position.get(i);
	}
	public void setCameraPosition(int i, PdVector position) {
		m_position.put(i, position);
	}
	/** Roll about the viewing direction in degrees; the cameras of this stand-in do not roll. */
	public double getCameraRoll(int i) {
		return 0.;
	}
	public double getCameraFieldOfView(int i) {
		return m_fieldOfView.getOrDefault(i, 0.);
	}
	public void setCameraFieldOfView(int i, double fieldOfView) {
		m_fieldOfView.put(i, fieldOfView);
	}
}
