/*
 * Builds the contact point and normal for one collision from the two objects' positions, with only
 * ball sizes taken into account.
 */
package org.fb.foobillarddemo;

/**
 * A contact of o1 with o2 at time t: p is where they touch, n the unit normal from o2 towards o1,
 * so p - n * radius(o2) is where o2 stood.
 */
class Interaction {
	FBObject o1, o2;
	float t;
	float[] p = new float[3];
	float[] n = new float[3];

	Interaction(FBObject o1, FBObject o2, float t) {
		this.o1 = o1;
		this.o2 = o2;
		this.t = t;
		float[] c1 = { o1.transform[12], o1.transform[13], o1.transform[14] };
		// Objects other than balls count as points with radius 0.
		float r1 = (o1 instanceof Ball) ? 0.5f * ((Ball) o1).getDiameter() : 0;
		if (o2 instanceof Wall) {
			float[] force = new float[3];
			// The wall is tested with a radius 10% larger. Without contact, p stays the ball's
			// centre, so n comes out zero and is left unnormalised.
			if (!((Wall) o2).calcForceSphere(c1[0], c1[1], c1[2], r1 * 1.1f, force, p))
				System.arraycopy(c1, 0, p, 0, 3);
			Vec3.add(n, c1, Vec3.create(-p[0], -p[1], -p[2]));
		} else {
			Vec3.add(n, c1, Vec3.create(-o2.transform[12], -o2.transform[13], -o2.transform[14]));
		}
		if (Vec3.length(n) > 0)
			Vec3.normalize(n);
		if (!(o2 instanceof Wall)) {
			float r2 = (o2 instanceof Ball) ? 0.5f * ((Ball) o2).getDiameter() : 0;
			for (int i = 0; i < 3; i++)
				p[i] = o2.transform[12 + i] + n[i] * r2;
		}
	}

	@Override
	public String toString() {
		return "ia " + o1.getName() + " " + o2.getName();
	}
}
