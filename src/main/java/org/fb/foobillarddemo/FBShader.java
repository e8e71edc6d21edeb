/*
 * Wraps a GLES 2.0 program, which is loaded through FBUtils.loadShader only when the GL10 handle
 * is null. apply saves the bound program on a per-shader stack, binds this program and points the
 * samplers s_tex_0..s_tex_3 at texture units 0..3. remove binds the saved program again, or
 * program 0 when the stack is empty. Calls must be paired: render wraps the children's drawing in
 * them, and setParameter wraps one uniform write, because uniforms are written to the program in
 * use.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;

import java.util.Stack;

public class FBShader extends FBObject {
	// A shader object. Very much hardcoded for the time being...
	private Stack oldprogs;
	/**
	 * Keeps Java's default of 0 until a shader is loaded. It stays 0 on the GL10 path.
	 */
	private int program;
	
	public FBShader(String src) {
		
		if (getMain().gl == null)
			program = FBUtils.loadShader(src);
		oldprogs = new Stack();
	}

	public FBShader(int id) {
		
		if (getMain().gl == null)
			program = FBUtils.loadShader(id);
		oldprogs = new Stack();
	}
	
	public void load(int id) {
		if (getMain().gl == null)
			program = FBUtils.loadShader(id);		
	}
	
	public void render() {
		apply();
		super.render();
		remove();
	}
	
	void apply() {
		if (getMain().gl == null) {
			int op[] = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, op, 0);
			// The previous program is saved so that nested applies of different shaders unwind in
			// order.
			oldprogs.push(new Integer(op[0]));
	        GLES20.glUseProgram(program);
	        // A sampler missing from the program has location −1, and GL ignores uniform writes to
	        // −1.
	        int tex = GLES20.glGetUniformLocation(program, "s_tex_0");
	        GLES20.glUniform1i(tex, 0);
	        tex = GLES20.glGetUniformLocation(program, "s_tex_1");
	        GLES20.glUniform1i(tex, 1);
	        tex = GLES20.glGetUniformLocation(program, "s_tex_2");
	        GLES20.glUniform1i(tex, 2);
	        tex = GLES20.glGetUniformLocation(program, "s_tex_3");
	        GLES20.glUniform1i(tex, 3);
		}
	}
	
	void remove() {
		if (getMain().gl == null) {
			if (oldprogs.empty()) GLES20.glUseProgram(0);
			else {
				GLES20.glUseProgram(((Integer)oldprogs.pop()).intValue());
			}
		}
	}
	
	/**
	 * Looks up the location on every call and writes to the program currently in use, so this
	 * shader must already be applied.
	 */
	void setUniform4f(String name, float x, float y, float z, float w) {
        int loc = GLES20.glGetUniformLocation(program, name);
        GLES20.glUniform4f(loc, x, y, z, w);
	}

	void setUniform3f(String name, float x, float y, float z) {
        int loc = GLES20.glGetUniformLocation(program, name);
        GLES20.glUniform3f(loc, x, y, z);
	}
	
	void setUniform2f(String name, float x, float y) {
        int loc = GLES20.glGetUniformLocation(program, name);
        GLES20.glUniform2f(loc, x, y);
	}
	
	void setUniform1f(String name, float x) {
        int loc = GLES20.glGetUniformLocation(program, name);
        GLES20.glUniform1f(loc, x);
	}

	void setUniform1i(String name, int x) {
        int loc = GLES20.glGetUniformLocation(program, name);
        GLES20.glUniform1i(loc, x);
	}

	public void setParameter(String name, float x) {
		apply();
		setUniform1f(name, x);
		remove();
	}
	
	public void setParameter(String name, float x, float y) {
		apply();
		setUniform2f(name, x, y);
		remove();		
	}

	public void setParameter(String name, float x, float y, float z) {
		apply();
		setUniform3f(name, x, y, z);
		remove();		
	}

	public void setParameter(String name, float x, float y, float z, float w) {
		apply();
		setUniform4f(name, x, y, z, w);
		remove();		
	}
	

}
