/*
 * Describes one camera view: a viewport rectangle in pixels, perspective frustum bounds and a
 * viewer object whose transform places the camera. Each apply method writes its part of the state
 * to getMain(), and when the GL10 handle from getMain() is present it also sets the fixed-function
 * state; with a null handle it uses GLES20 calls. update, render and applyPostFrame do nothing.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

public class FBView extends FBObject {
	private int width;
	private int height;
	private int xoffs;
	private int yoffs;
	private float left;
	private float right;
	private float top;
	private float bottom;
	private float near;
	private float far;
	private FBObject viewer;
	/**
	 * Bounds come in the order left, right, bottom, top, near, far; x and y are the viewport's
	 * pixel offsets.
	 */
	public FBView(float left, float right, float bottom, float top, float near, float far, int width, int height, int x, int y, FBObject viewer) {
		super();
		this.width = width;
		this.height = height;
		this.xoffs = x;
		this.yoffs = y;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.near = near;
		this.far = far;
		this.viewer = viewer;
	}
	
	public void update() {
		
	}
	
	public void render() {

	}
	
	public void applyViewport() {
		GL10 gl = getMain().gl;
		if (gl == null) GLES20.glViewport(xoffs, yoffs, width, height);
		else gl.glViewport(xoffs, yoffs, width, height);
	}
	
	public void applyFrustum() {
        // xr and yr shift only the matrix passed to setProjection; the GL10 path uses the raw
        // bounds, so both agree while these stay 0.
        float xr = 0.0f;
        float yr = 0.0f;
		GL10 gl = getMain().gl;
		float[] m = new float[16];
		// Matrix.frustumM throws IllegalArgumentException if left equals right, bottom equals top,
		// near equals far, or near or far is not positive.
		Matrix.frustumM(m, 0, left+xr, right+xr, bottom+yr, top+yr, near, far);
		getMain().setProjection(m);
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glFrustumf( left, right, bottom, top, near, far );
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}
	
	public void applyWorldView() {
		GL10 gl = getMain().gl;
		float[] m = new float[16];
		float[] mi = new float[16];
		// The world-to-eye matrix is the inverse of the viewer's full transform, and it also
		// resets the model-view so later object transforms start from the camera.
		viewer.getFullTransform(m);
		Matrix.invertM(mi, 0, m, 0);
		getMain().setWorldView(mi);
		getMain().setModelView(mi);
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadMatrixf(mi, 0);
		}
	}
	
	public void applyPreFrame() {
		GL10 gl = getMain().gl;

		// The GLES20 path only clears and enables depth testing; lighting is set up on the GL10
		// path alone.
		if (gl == null) {
	        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);              
	        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		} else {
		    float[] white = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
		    // Both lights get white diffuse and a dim 0.1 ambient term.
		    float[] amb = new float[] { 0.1f, 0.1f, 0.1f, 1.0f };
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	        gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);              
	        gl.glEnable(GL10.GL_DEPTH_TEST);
	        gl.glEnable(GL10.GL_LIGHTING);
	        gl.glEnable(GL10.GL_LIGHT0);
	        gl.glEnable(GL10.GL_LIGHT1);
	        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, white, 0);
	        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, white, 0);	        
	    	gl.glLightfv(GL10.GL_LIGHT0,  GL10.GL_AMBIENT, amb, 0);
	    	gl.glLightfv(GL10.GL_LIGHT1,  GL10.GL_AMBIENT, amb, 0);
	    	// A w of 0 makes these directional lights, and GL transforms the positions by the
	    	// model-view current at this call.
	    	gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[] { 0.0f, -1.0f, 4.0f, 0.0f }, 0);
	    	gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, new float[] { 0.0f, 1.0f, 4.0f, 0.0f }, 0);
		}
        
	}
	
	public void applyPostFrame() {
		
	}
}
