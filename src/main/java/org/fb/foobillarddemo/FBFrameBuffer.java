/*
 * Wraps a fixed-size GL framebuffer object. The constructor creates it with a color renderbuffer
 * at attachment 0, addDepth adds a 16-bit depth renderbuffer, and setColorTex or setDepthTex
 * attach textures in their place. enable saves the current viewport, binds the framebuffer and
 * sets the viewport to its size; disable rebinds the default framebuffer and restores the saved
 * viewport, so calls must come in pairs. After each GL step checkGlError turns a pending error
 * into a RuntimeException.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;

public class FBFrameBuffer extends FBTexture {
	private int fb;
	private Texture colorTex;
	private Texture depthTex;
	private int [] oldvp = new int [4];
	private int width, height;
	
	public FBFrameBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		int dummy[] = new int[1];
		// create frame buffer and bind it
		GLES20.glGetError();
		GLES20.glGenFramebuffers(1, dummy, 0);
		fb = dummy[0];
		FBLog.i("FBFrameBuffer", "fb = " + fb);
		checkGlError("glGenFramebuffers");
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
		checkGlError("glBindFramebuffer");

		// create color render buffer and bind it
		GLES20.glGenRenderbuffers(1, dummy, 0);
		int color_id = dummy[0];
		checkGlError("glGenRenderbuffers");
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, color_id);
		checkGlError("glBindRenderbuffer");

		// attach the color render buffer to the frame buffer
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, color_id);
		checkGlError("glFramebufferRenderbuffer");

		// Unbinds again so later drawing goes to the default framebuffer until enable is called.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		checkGlError("glBindFramebuffer");
	}

	/**
	 * Leaves this framebuffer bound on return, so attachment calls that follow apply to it.
	 */
	public void addDepth() {
		// bind frame buffer
		GLES20.glGetError();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
		checkGlError("glBindFramebuffer");

		// create render buffer and bind 16-bit depth buffer
		int[] dummy = new int[1];
		GLES20.glGenRenderbuffers(1, dummy, 0);
		int depth_id = dummy[0];
		checkGlError("glGenRenderbuffers");
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depth_id);
		checkGlError("glBindRenderbuffer");

		// allocate the depth buffer and attach it to the frame buffer
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
		checkGlError("glRenderbufferStorage");
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depth_id);
		checkGlError("glFramebufferRenderbuffer");
	}

	/**
	 * Binds the attached color texture before delegating to FBTexture's render, so the texture
	 * attached last is the one used.
	 */
	public void render() {
		bind();
		super.render();
	}

	void bind() {
		colorTex.bind();
	}

	void bind(int channel) {
		colorTex.bind(channel);
	}
	
	void enable() {
		// The viewport is read before binding, so disable can restore whatever the caller had set.
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, oldvp, 0);
		GLES20.glGetError();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
		checkGlError("glBindFramebuffer");
		GLES20.glViewport(0, 0, width, height);
	}

	void disable() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		checkGlError("glBindFramebuffer 0");
		GLES20.glViewport(oldvp[0], oldvp[1], oldvp[2], oldvp[3]);
	}

	public void setColorTex(Texture tex) {
		colorTex = tex;
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex.getID(), 0);
		checkGlError("glFramebufferTexture2D");
	}

	public void setColorTex(Texture tex, int renderTarget) {
		colorTex = tex;
		// renderTarget is added to the attachment enum, so 0 selects GL_COLOR_ATTACHMENT0.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + renderTarget, GLES20.GL_TEXTURE_2D, tex.getID(), 0);
		checkGlError("glFramebufferTexture2D");
	}

	public void setDepthTex(Texture tex) {
		depthTex = tex;
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, tex.getID(), 0);
		checkGlError("glFramebufferTexture2D");
		// Only this method checks completeness, and an incomplete framebuffer throws.
		checkCompleteness();
	}

	/**
	 * The loop body throws on the first error, so it runs at most once. A GL_INVALID_ENUM after
	 * glGenFramebuffers ends the loop without throwing and leaves any further queued errors for
	 * the next check.
	 */
	private void checkGlError(String op) {
		int error;
		// GL_INVALID_ENUM after glGenFramebuffers is tolerated
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR	&&
				!(op.equals("glGenFramebuffers")	&& error == GLES20.GL_INVALID_ENUM	)) {
			FBLog.e("FBFrameBuffer", op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	private void checkCompleteness() {
		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if(status != GLES20.GL_FRAMEBUFFER_COMPLETE ) {
			throw new RuntimeException("Framebuffer not complete : " + status );
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
