/* Stand-in for the host geometry library: geometric operations on vectors. */
package jv.vecmath;

public class PuVectorGeom {
	/** Rotates p about the axis through the origin by angle (radians) into res (Rodrigues). */
	public static void rotatePointAroundVector(PdVector res, PdVector p, PdVector axis, double angle) {
		PdVector k = PdVector.copyNew(axis);
		k.normalize();
		PdVector kxp = new PdVector(3);
		kxp.cross(k, p);
		double c = Math.cos(angle), s = Math.sin(angle), kp = k.dot(p) * (1. - c);
		for (int i = 0; i < 3; i++)
			res.m_data[i] = p.m_data[i] * c + kxp.m_data[i] * s + k.m_data[i] * kp;
	}
}
