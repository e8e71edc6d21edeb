/*
 * Keeps the shared rendering state: it records itself in a static singleton field, loads the
 * shared textures, shaders and font, and tracks the model-view, world-view, projection and click
 * matrices. Each matrix call takes one of two paths: when the GL10 handle is null, matrices live
 * in float arrays that android.opengl.Matrix updates and that are saved on Stacks; otherwise the
 * calls go to the GL10 matrix stack. render walks the children, sets up each FBView's viewport,
 * frustum and world view, draws, and runs the view's post-frame step. Every push must be matched
 * by a pop, because the stacks are shared by all callers.
 */
package org.fb.foobillarddemo;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.FloatMath;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class FBMain extends FBObject {
    
	// Instance
	private static FBMain instance = null;

	// The main Context
	public Context context = null;

	// The GL Context
	public GL10 gl = null;
	
	/**
	 * Created on the first call to getRand or getRand01 and shared by both.
	 */
	private Random mainRand = null;
	
	// The important matrices
	public float worldViewMatrix[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	public float modelViewMatrix[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	public float projectionMatrix[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	/**
	 * Changed only on the gl == null path, except by setClickMatrixIdentity, which resets it on
	 * both paths.
	 */
	public float clickMatrix[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };

	// Temporary
	private float dummyMatrix[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	/**
	 * multiplyMM must not write into one of its inputs, so multClickMatrix first copies the
	 * current click matrix here.
	 */
	private float dummyMatrix2[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	/**
	 * Identity matrix used by pushMatricesAndLoadIdentity and setClickMatrixIdentity.
	 * getUnitMatrix hands out this same array, so a caller that writes into it changes the
	 * identity used everywhere.
	 */
	private float unitMatrix[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	/**
	 * The inverse and transpose buffers are refilled on each getter call, and the same array is
	 * returned each time, so a later call overwrites an earlier result.
	 */
	private float worldViewMatrixInverse[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	private float modelViewMatrixInverse[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	private float projectionMatrixInverse[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	public float clickMatrixInverse[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	private float modelViewMatrixTranspose[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	
	// Matrix stacks
	private Stack modelViewStack = null;
	/**
	 * The stacks hold cloned float[16] arrays that are cast back on pop. A pop on an empty stack
	 * throws EmptyStackException.
	 */
	private Stack projectionStack = null;
	private Stack clickMatrixStack = null;

	/**
	 * The shaders are built only when gl is null, so on the GL10 path they stay null.
	 */
	public FBShader colorShader = null;
	public FBShader replaceShader = null;

	public Texture rand64Tex = null;
	public Texture whiteTex = null;

	public Texture screenColorTex = null;
	public Texture screenDepthTex = null;
	
	/**
	 * When this is not null, render draws each view into it and then draws the buffer to the
	 * screen after the last view.
	 */
	private DoubleBuffer doubleBuffer = null;
	
	/**
	 * Set by the constructor and setSize. The aspect getters and the screen-texture size checks
	 * read these values.
	 */
	private int width, height;
	
	private FBFont defaultFont = null;
	
	public FBMain(int aw, int ah, Context ctx, GL10 g) {
		// Let's be singleton
		width = aw;
		height = ah;
		context = ctx;
		gl = g;
		instance = this;
		
		modelViewStack = new Stack();
        projectionStack = new Stack();
        clickMatrixStack = new Stack();
        // Shaders are compiled only on the GLES 2.0 path, where gl is null.
        if (gl == null)
        	replaceShader = new FBShader(R.raw.replace);
        if (gl == null)
        	colorShader = new FBShader(R.raw.color);
        rand64Tex = new Texture(getMain().context.getResources().openRawResource(R.drawable.rand64));
        // The texture is bound first so that the wrap-mode calls below apply to it. REPEAT on both
        // axes lets its coordinates tile past 0..1.
        rand64Tex.bind();
        if (gl == null) {
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }
        else {
        	gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        	gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        }

        whiteTex = new Texture(getMain().context.getResources().openRawResource(R.drawable.white));
        
        defaultFont = new FBFont();
	}
	
	/**
	 * The screen textures are not rebuilt here. checkScreenColorTex and checkScreenDepthTex notice
	 * the new size on the next fetch.
	 */
	public void setSize(int aw, int ah) {
		width = aw;
		height = ah;
	}
	
	public void update() {
		super.update();
	}
	
	public void render() {
		int i = 0;
		FBObject obj = null;
		FBView view = null;
		// Children are visited by index until getChild returns null. Children that are not an
		// FBView are skipped in this loop.
		while ((obj = getChild(i)) != null) {
			// Only views are rendered
			if (!(obj instanceof FBView)) {
				++i;
				continue;
			}
			
			view = (FBView)obj;

			// With a double buffer, the view draws into it, then swap and disable run after the
			// post-frame step.
			if (doubleBuffer != null) {
				doubleBuffer.enable();
				// render view into doublebuffer
			}
			
			// Apply the settings
			view.applyViewport();
			view.applyFrustum();
			view.applyWorldView();
			
			// Set up variables with camera
			view.applyPreFrame();
			
			// Render view childs
			
			int j = 0;
			FBObject chobj = null;
			while ((chobj = getChild(j)) != null) {
				chobj.render();
				++j;
			}
			
			// More post processing
			view.applyPostFrame();
			
			if (doubleBuffer != null) {
				doubleBuffer.swap();
				doubleBuffer.disable();
			}
			
			
			++i;
		}
		
		// Must postprocess doublebuffer stuff
		if (doubleBuffer != null) {
			// Identity matrices are loaded so that the buffer's geometry is drawn straight in clip
			// space. popMatrices then restores the callers' matrices.
			FBLog.e("FBMain", "rendering doubleBuffer");
			// Reset matrix and apply shader
			pushMatricesAndLoadIdentity();
			
			replaceShader.apply();
			doubleBuffer.bind();
			doubleBuffer.render();
			replaceShader.remove();
			popMatrices();
		}
	}

	public static FBMain getInstance() { return instance; }

	/**
	 * The array path copies 16 floats. The GL10 path loads m into the GL model-view matrix.
	 */
	public void setModelView(float m[]) {
		// Replacing Matrix
		if (gl == null)
			System.arraycopy(m, 0, modelViewMatrix, 0, 16);
		else if (gl != null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadMatrixf(m, 0);
		}
	}
	

	/**
	 * Copied on both paths. getWorldViewMatrixInverse reads it.
	 */
	public void setWorldView(float m[]) {
		System.arraycopy(m, 0, worldViewMatrix, 0, 16);
	}

	/**
	 * Stored only on the array path.
	 */
	public void setProjection(float m[]) {
		// Replacing Matrix
		if (gl == null)
			System.arraycopy(m, 0, projectionMatrix, 0, 16);
	}
	
	/**
	 * Post-multiplies, so current = current × m. For example, if the current matrix is
	 * translate(1,0,0) and m is scale 2, the point (1,0,0) maps to (3,0,0). The copy into
	 * dummyMatrix comes first because multiplyMM's output must not overlap its inputs.
	 */
	public void multModelView(float m[]) {
		if (gl == null) {
			System.arraycopy(modelViewMatrix, 0, dummyMatrix, 0, 16);
			Matrix.multiplyMM(modelViewMatrix, 0, dummyMatrix, 0, m, 0);
		}
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glMultMatrixf(m, 0);
		}
	}

	/**
	 * Pushes a clone, so later in-place edits of modelViewMatrix do not change the saved copy.
	 */
	public void pushModelView() {
		if (gl == null)
			modelViewStack.push(modelViewMatrix.clone());
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
		}
	}
	
	public void popModelView() {
		if (gl == null)
			System.arraycopy((float [])modelViewStack.pop(), 0, modelViewMatrix, 0, 16);
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPopMatrix();
		}
	}
	
	/**
	 * The GL10 path switches back to MODELVIEW afterwards, because translateModelView and
	 * scaleModelView send GL10 calls without setting a matrix mode.
	 */
	public void pushProjection() {
		if (gl == null)
			projectionStack.push(projectionMatrix.clone());
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}
	
	public void popProjection() {
		if (gl == null)
			System.arraycopy((float [])projectionStack.pop(), 0, projectionMatrix, 0, 16);
		if (gl != null) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}
	
	/**
	 * The pushes come before the identity loads, so popMatrices brings back the previous matrices.
	 */
	public void pushMatricesAndLoadIdentity() {
        pushModelView();
        pushProjection();
        setModelView(unitMatrix);
        setProjection(unitMatrix);
	}
	
	public void pushMatrices() {
		pushModelView();
		pushProjection();
	}
	
	/**
	 * On the array path the two stacks are independent, so the pop order only matters for the GL10
	 * mode switching, which ends in MODELVIEW.
	 */
	public void popMatrices() {
		popModelView();
		popProjection();
	}
	
	/**
	 * translateM and glTranslatef both post-multiply the translation onto the current model-view
	 * matrix.
	 */
	public void translateModelView(float x, float y, float z) {
		if (gl == null)
			Matrix.translateM(modelViewMatrix, 0, x, y, z);
		if (gl != null)
			gl.glTranslatef(x, y, z);
	}
	
	public void scaleModelView(float x, float y, float z) {
		if (gl == null)
			Matrix.scaleM(modelViewMatrix, 0, x, y, z);
		if (gl != null)
			gl.glScalef(x, y, z);
	}
	
	/**
	 * The click-matrix operations do nothing on the GL10 path, apart from setClickMatrixIdentity.
	 */
	public void setClickMatrix(float m[]) {
		if (gl == null)
			System.arraycopy(m, 0, clickMatrix, 0, 16);
	}

	public void setClickMatrixIdentity() {
		System.arraycopy(unitMatrix, 0, clickMatrix, 0, 16);
	}	
	
	public void multClickMatrix(float m[]) {
		if (gl == null) {
			System.arraycopy(clickMatrix, 0, dummyMatrix2, 0, 16);
			Matrix.multiplyMM(clickMatrix, 0, dummyMatrix2, 0, m, 0);
		}
	}

	public void pushClickMatrix() {
		if (gl == null)
			clickMatrixStack.push(clickMatrix.clone());
	}

	public void popClickMatrix() {
		if (gl == null)
			System.arraycopy((float [])clickMatrixStack.pop(), 0, clickMatrix, 0, 16);
	}

	public void translateClickMatrix(float x, float y, float z) {
		if (gl == null)
			Matrix.translateM(clickMatrix, 0, x, y, z);
	}

	public void scaleClickMatrix(float x, float y, float z) {
		if (gl == null)
			Matrix.scaleM(clickMatrix, 0, x, y, z);
	}
	
	/**
	 * Standard alpha blending: the result is src·a + dst·(1−a). For example, a source with alpha
	 * 0.25 contributes 25% and the destination keeps 75%.
	 */
	public void enableBlend() {
		if (gl != null) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		else {
			GLES20.glEnable(GL10.GL_BLEND);
			GLES20.glBlendFunc (GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}		
	}
	
	public void enableColorBlend() {
		if (gl != null) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		else {
			GLES20.glEnable(GL10.GL_BLEND);
			// Weights each channel by the source colour: the result is src·src + dst·(1−src).
			GLES20.glBlendFunc (GLES20.GL_SRC_COLOR, GLES20.GL_ONE_MINUS_SRC_COLOR);
		}		
	}

	/**
	 * The result is src + dst, so overlapping draws brighten the image.
	 */
	public void enableAdditiveBlend() {
		if (gl != null) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc (GL10.GL_ONE, GL10.GL_ONE);
		}
		else {
			GLES20.glEnable(GL10.GL_BLEND);
			GLES20.glBlendFunc (GLES20.GL_ONE, GLES20.GL_ONE);
		}
	}

	
	public void disableBlend() {
		if (gl != null)
			gl.glDisable(GL10.GL_BLEND);
		else
			GLES20.glDisable(GL10.GL_BLEND);
	}
	
	public void enableDepthTest() {
		if (gl != null)
			gl.glEnable(GL10.GL_DEPTH_TEST);
		else 
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	public void disableDepthTest() {
		if (gl != null)
			gl.glDisable(GL10.GL_DEPTH_TEST);
		else 
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}
	
	/**
	 * Turns depth-buffer writes on or off without changing the depth test.
	 */
	public void enableDepthWrite() {
		if (gl != null)
			gl.glDepthMask(true);
		else
			GLES20.glDepthMask(true);
	}
	
	public void disableDepthWrite() {
		if (gl != null)
			gl.glDepthMask(false);
		else
			GLES20.glDepthMask(false);
	}
	
	
	/**
	 * Recomputed from the current array on every call, into the shared inverse buffer.
	 */
	public float[] getProjectionMatrixInverse() {
		Matrix.invertM(projectionMatrixInverse, 0, projectionMatrix, 0);
		return projectionMatrixInverse;
	}

	public float[] getModelViewMatrixInverse() {
		Matrix.invertM(modelViewMatrixInverse, 0, modelViewMatrix, 0);
		return modelViewMatrixInverse;
	}

	public float[] getModelViewMatrixTranspose() {
		Matrix.transposeM(modelViewMatrixTranspose, 0, modelViewMatrix, 0);
		return modelViewMatrixTranspose;
	}

	public float[] getWorldViewMatrixInverse() {
		Matrix.invertM(worldViewMatrixInverse, 0, worldViewMatrix, 0);
		return worldViewMatrixInverse;
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public float[] getClickMatrix() {
		return clickMatrix;
	}
	
	public float[] getClickMatrixInverse() {
		Matrix.invertM(clickMatrixInverse, 0, clickMatrix, 0);
		return clickMatrixInverse;
	}
	
	public float[] getUnitMatrix() {
		return unitMatrix;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * A 800×480 screen gives 1.667, and getScreenAspectSqrt gives about 1.291. A height of 0 gives
	 * float infinity.
	 */
	public float getScreenAspect() {
		return getWidth()/(float)getHeight();
	}

	public float getScreenAspectSqrt() {
		return FloatMath.sqrt(getWidth()/(float)getHeight());
	}

	public DoubleBuffer getDoubleBuffer() {
		return doubleBuffer;
	}
	
	/**
	 * Recreated when it is missing or when its size differs from the current width and height. The
	 * third constructor argument is 3 here and 1 for the depth texture.
	 */
	private void checkScreenColorTex() {
		if (screenColorTex == null || screenColorTex.getWidth() != getWidth() || screenColorTex.getHeight() != getHeight())
			screenColorTex = new Texture(getMain().getWidth(), getMain().getHeight(), 3);
	}
	
	private void checkScreenDepthTex() {
		if (screenDepthTex == null || screenDepthTex.getWidth() != getWidth() || screenDepthTex.getHeight() != getHeight())
			screenDepthTex = new Texture(getMain().getWidth(), getMain().getHeight(), 1);
	}
	
	public Texture getScreenColorTex() {
		checkScreenColorTex();
		screenColorTex.bind(0);
		// Binds the texture on unit 0 and copies the lower-left width×height region of the current
		// framebuffer into mip level 0 at offset (0,0). The result holds what has been drawn so
		// far, and the texture is left bound on unit 0.
		GLES20.glCopyTexSubImage2D (GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, getMain().getWidth(), getMain().getHeight());
		return screenColorTex;
	}

	public Texture getScreenDepthTex() {
		checkScreenDepthTex();
		screenDepthTex.bind(0);
		GLES20.glCopyTexSubImage2D (GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, getMain().getWidth(), getMain().getHeight());
		return screenDepthTex;
	}
	
	/**
	 * 
	 * @return Total memory in bytes
	 */
	public static long getTotalMem() {
        // Splits the first line of /proc/meminfo on runs of spaces. For example, "MemTotal:
        // 1024000 kB" gives "1024000" at index 1, and × 1024 that is 1048576000 bytes. Returns −1
        // when nothing was read.
        RandomAccessFile reader = null;
        String load = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine(); // Only the first line is needed
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (load != null)
        	return Long.parseLong(load.split(" +")[1])*1024;
        else
        	return -1;
	}
	/**
	 * Returns a value from 0 to maxr−1. maxr must be positive, or nextInt throws
	 * IllegalArgumentException.
	 */
	public int getRand(int maxr) {
		if (mainRand == null) {
			mainRand = new Random();
		}
		
		return mainRand.nextInt(maxr);
	}
	
	/**
	 * Returns a uniform float in [0, 1).
	 */
	public float getRand01() {
		if (mainRand == null) {
			mainRand = new Random();
		}
		
		return mainRand.nextFloat();
	}

}
