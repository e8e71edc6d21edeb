/*
 * Builds the wooden frame mesh once in the constructor and draws it with two textures. The
 * constructor emits two triangle strips, the flat top ring and the outer walls, and compiles them
 * into element arrays. draw binds the frame and scratch textures and then hands over to
 * FBObject.draw.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

/**
 * The wooden frame around the cloth: a flat ring at rail height from the cloth rim (w x h, centred
 * on the origin) outwards, and its outer sides down to below the table. dh is the half opening of
 * the side pockets.
 */
class TableFrame extends FBObject {
	/**
	 * With w = 2, the cloth rim is at x1 = 1 and the frame's outer edge at x2 = 1.12.
	 */
	static final float WIDTH = 0.12f, TOP = 0.04f, BOTTOM = -0.1f;
	private final Texture frameTex, scratchTex;

	public TableFrame(GL10 gl, float w, float h, float dh, Texture frameTex, Texture scratchTex) {
		this.frameTex = frameTex;
		this.scratchTex = scratchTex;
		addChild("frameShader", new FBShader(R.raw.frame));
		float x1 = 0.5f * w, y1 = 0.5f * h, x2 = x1 + WIDTH, y2 = y1 + WIDTH;
		// top ring as one strip around the table, inner and outer corner alternating
		float[] inner = { -x1, -y1, x1, -y1, x1, y1, -x1, y1, -x1, -y1 };
		// Both loops repeat the first corner, so each strip closes on itself: five corners give
		// ten vertices and eight triangles.
		float[] outer = { -x2, -y2, x2, -y2, x2, y2, -x2, y2, -x2, -y2 };
		glBegin(GLES20.GL_TRIANGLE_STRIP);
		glNormal3f(0, 0, 1);
		for (int i = 0; i < inner.length; i += 2) {
			// Texture coordinates are twice the position, so the texture repeats twice per table
			// unit.
			glTexCoord2f(inner[i] * 2, inner[i + 1] * 2);
			glVertex3f(inner[i], inner[i + 1], TOP);
			glTexCoord2f(outer[i] * 2, outer[i + 1] * 2);
			glVertex3f(outer[i], outer[i + 1], TOP);
		}
		glEnd();
		// outer sides
		glBegin(GLES20.GL_TRIANGLE_STRIP);
		for (int i = 0; i < outer.length; i += 2) {
			// At each corner both signs are non-zero, so the normal is the unnormalised diagonal,
			// for example (-1, -1, 0).
			glNormal3f(Math.signum(outer[i]), Math.signum(outer[i + 1]), 0);
			// u follows x + y and changes along every side; v runs from 0 at TOP to 0.3 at BOTTOM.
			glTexCoord2f((outer[i] + outer[i + 1]) * 2, 0);
			glVertex3f(outer[i], outer[i + 1], TOP);
			glTexCoord2f((outer[i] + outer[i + 1]) * 2, 0.3f);
			glVertex3f(outer[i], outer[i + 1], BOTTOM);
		}
		glEnd();
		compileElemArrays();
	}

	@Override
	public void draw() {
		// Both textures must be bound before super.draw renders the compiled arrays, with
		// scratchTex on unit 1.
		frameTex.bind();
		scratchTex.bind(1);
		super.draw();
	}
}
