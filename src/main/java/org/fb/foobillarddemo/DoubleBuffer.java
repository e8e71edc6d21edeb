/*
 * Keeps two color textures and two depth textures of one size, plus an offscreen framebuffer with
 * a depth renderbuffer, so one set (back) can be drawn into while the other (front) is sampled.
 * Callers bracket drawing with enable and disable, then call swap to exchange the roles. After
 * that they bind the front textures or call render to draw a full-screen quad.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;

public class DoubleBuffer extends FBTexture {

	private Texture frontColorTex = null;
	private Texture frontDepthTex = null;
	private Texture backColorTex = null;
	private Texture backDepthTex = null;
	private FBFrameBuffer fb;
	private FBObject quadObj;

	public DoubleBuffer(int width, int height) {
		// create framebuffer
		fb = new FBFrameBuffer(width, height);
		fb.addDepth();

		// create textures
		frontColorTex = new Texture(width, height);
		backColorTex = new Texture(width, height);
		frontDepthTex = new Texture(width, height);
		backDepthTex = new Texture(width, height);
		// clear pending GL error
		GLES20.glGetError();

		// create quad
		createQuad();
	}
	
	/**
	 * Builds a four-vertex triangle strip from -1 to 1 in x and y with texture coordinates 0 to 1,
	 * so a bound texture fills the whole viewport. The order bottom-left, bottom-right, top-left,
	 * top-right gives two triangles.
	 */
	void createQuad() {
		FBObject fbo = new FBObject();
		fbo.glBegin(GLES20.GL_TRIANGLE_STRIP);
		fbo.glTexCoord2f(0.0f, 0.0f);
		fbo.glVertex3f(-1.0f, -1.0f, 0.001f);
		fbo.glTexCoord2f(1.0f, 0.0f);
		fbo.glVertex3f(1.0f, -1.0f, 0.001f);
		fbo.glTexCoord2f(0.0f, 1.0f);
		fbo.glVertex3f(-1.0f, 1.0f, 0.001f);
		fbo.glTexCoord2f(1.0f, 1.0f);
		fbo.glVertex3f(1.0f, 1.0f, 0.001f);
		fbo.glEnd();
		fbo.compileElemArrays();
		quadObj = fbo;
	}
	
	public void render() {
		// Depth testing is switched off so stored depth values cannot hide the quad, and it is
		// turned on again afterwards whatever its state was before.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		quadObj.render();
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	public void update() {
		// nothing to do
	}
	
	/**
	 * Exchanges front and back references, then attaches the new back texture; attachment calls
	 * act on whichever framebuffer is bound, so this belongs between enable and disable.
	 */
	public void swap() {
		// clear pending GL error
		GLES20.glGetError();
		Texture dummy = backColorTex;
		backColorTex = frontColorTex;
		frontColorTex = dummy;
		fb.setColorTex(backColorTex);
		
		if(backDepthTex != null) {
			dummy = backDepthTex;
			backDepthTex = frontDepthTex;
			frontDepthTex = dummy;
			fb.setColorTex(backDepthTex, 1);
		}
	}

	void bind() {
		frontColorTex.bind();
	}

	void bind(int channel) {
		frontColorTex.bind(channel);
	}
	
	void bindDepth() {
		frontDepthTex.bind();
	}

	void bindDepth(int channel) {
		frontDepthTex.bind(channel);
	}

	public void enable() {
		// clear pending GL error
		GLES20.glGetError();

		fb.enable();
		// Attaches the back texture again after binding, because attachments go to the currently
		// bound framebuffer.
		fb.setColorTex(backColorTex);
		if(backDepthTex != null) {
			fb.setColorTex(backDepthTex, 1);
		}
	}

	public void disable() {
		// clear pending GL error
		GLES20.glGetError();
		fb.disable();
	}

	public Texture getBackColorTex() {
		return backColorTex;
	}

	public Texture getFrontColorTex() {
		return frontColorTex;
	}

	public Texture getBackDepthTex() {
		return backDepthTex;
	}

	public Texture getFrontDepthTex() {
		return frontDepthTex;
	}

}
