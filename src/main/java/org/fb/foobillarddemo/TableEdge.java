/*
 * Builds one flat arc band at a fixed height as a single triangle strip, compiled once in the
 * constructor, and draws it with its texture bound.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

/**
 * The rail piece around one pocket: a corner pocket with the rim corner at the origin and the
 * table towards +x and +y, or (side) the left side pocket of a w x h rim centred on the origin.
 * Without cover it is the chrome edge around the pocket, with cover the dark pocket cover inside
 * it. Table places and turns the six copies.
 */
class TableEdge extends FBObject {
	private final Texture tex;

	public TableEdge(GL10 gl, float w, float h, float dh, Texture tex, boolean side, boolean cover) {
		this.tex = tex;
		// pocket centre and the direction pointing away from the table
		float cx = side ? -0.5f * w + 0.005f : 0.02f;
		float cy = side ? 0 : 0.02f;
		// out is π for the side pocket, pointing towards -x, and 1.25π for the corner, the
		// diagonal away from +x and +y.
		float out = side ? (float) Math.PI : 1.25f * (float) Math.PI;
		// The cover lies 0.001 lower and spans radii 0.045 to 0.075, just inside the edge band
		// from 0.075 to 0.09.
		float r1 = cover ? 0.045f : 0.075f, r2 = cover ? 0.075f : 0.09f;
		float z = cover ? 0.041f : 0.042f;
		glBegin(GLES20.GL_TRIANGLE_STRIP);
		glNormal3f(0, 0, 1);
		for (int i = 0; i <= 16; i++) {
			// 17 angle steps spread over 1.1π, about 198°, centred on out. Each step adds an inner
			// point at r1 and an outer point at r2, with texture s running from 0 to 1 along the
			// arc.
			float a = out + (i / 16.0f - 0.5f) * 1.1f * (float) Math.PI;
			float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
			glTexCoord2f(i / 16.0f, 0);
			glVertex3f(cx + r1 * ca, cy + r1 * sa, z);
			glTexCoord2f(i / 16.0f, 1);
			glVertex3f(cx + r2 * ca, cy + r2 * sa, z);
		}
		glEnd();
		compileElemArrays();
	}

	@Override
	public void draw() {
		tex.bind(1);
		super.draw();
	}
}
