/*
 * Draws a full-screen textured quad through a shader as a post-processing pass over the current
 * frame. The constructor builds the quad once. Each render takes the frame's color into a texture
 * on unit 0, sets the shader's sampler and inverse-size uniforms, binds every FBTexture child to
 * units from 2 upward, and draws the quad with depth testing turned off, then turns it back on.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;

/*
 * Postprocessing Class
 * 
 */

public class PostProc extends FBObject {
	
	// Members
	private FBShader shader;
	private FBObject quadObj;
	/**
	 * Sized to the main view's width and height when the object is created, so it matches the
	 * framebuffer region copied into it.
	 */
	private Texture colorTex=new Texture(getMain().getWidth(),getMain().getHeight(),3);
	private Texture depthTex;
	
	public PostProc(FBShader sh) {
		shader = sh;
		createQuad();
	}
	
	void createQuad() {
		float z=.001f;

		FBObject o = new FBObject();
		// The four strip vertices (bottom-left, bottom-right, top-left, top-right) form two
		// triangles covering clip space from -1 to 1, with texture coordinates from 0 to 1.
		o.glBegin(GLES20.GL_TRIANGLE_STRIP);
		o.glTexCoord2f(0,0);
		o.glVertex3f(-1, -1, z);
		o.glTexCoord2f(1,0);
		o.glVertex3f(1, -1, z);
		o.glTexCoord2f(0,1);
		o.glVertex3f(-1, 1, z);
		o.glTexCoord2f(1,1);
		o.glVertex3f(1, 1, z);
		o.glEnd();
		o.compileElemArrays();
		quadObj = o;
	}
	
	@Override
	public void update() {
		super.update();
	}
	
	@Override
	public void render() {		
    	if (getMain().gl==null) {
    		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

    		getColorTex().bind(0);
			shader.apply();
			// One texel step for the shader: an 800-pixel-wide texture gives 1/800 = 0.00125.
			shader.setUniform2f("ires",1f/colorTex.getWidth(), 1f/colorTex.getHeight());

			shader.setUniform1i("s_tex_0", 0);
			shader.setUniform1i("s_tex_1", 1);
			shader.setUniform1i("s_tex_2", 2);
    		// Child textures start at unit 2, so they do not replace the frame color bound on unit
    		// 0.
    		findAndApplyTexture(2);
			quadObj.draw();
			shader.remove();
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    	}
    }
	
	// find all textures and apply each to texture unit
	void findAndApplyTexture(int i) {
    	for (int c = 0 ; ; c++) {
    		FBObject o=getChild(c);
    		if (o==null) break;
    		if (o instanceof FBTexture) ((FBTexture)o).bind(i++);
    	}
	}
	
	Texture getColorTex() {
		DoubleBuffer db=getMain().getDoubleBuffer();
		if (db!=null) {
			db.swap();
			return db.getFrontColorTex();
		} else {
			colorTex.bind(0);
			// Copies a full view-sized block from the framebuffer's lower-left corner into level 0
			// of colorTex.
			GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, getMain().getWidth(), getMain().getHeight());
			return colorTex;
		}
	}
	
	Texture getDepthTex() {
		DoubleBuffer db=getMain().getDoubleBuffer();
		if (db!=null) {
			db.swap();
			return db.getFrontDepthTex();
		} else {
			depthTex.bind(0);
			GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, getMain().getWidth(), getMain().getHeight());
			return depthTex;
		}
	}
}
