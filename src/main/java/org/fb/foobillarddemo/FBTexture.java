/*
 * Wraps a Texture so that it is bound before this object's children render. It can also draw
 * itself on a square quad that is built once, on first use, and then reused.
 */
package org.fb.foobillarddemo;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.InputStream;

public class FBTexture extends FBObject {
	private FBObject quadObj = null;
	private Texture tex;
 

	public FBTexture() {
		// A 1x1 texture is created when no source is given.
		tex = new Texture(1,1);
	}
	
	public FBTexture(int res) {
		tex = new Texture(res);
	}

  public FBTexture(InputStream is) {
		tex = new Texture(is);
	}
  
	public FBTexture(Bitmap bmp) {
		tex = new Texture(bmp);
	}
  
	public FBTexture(int width, int height) {
		tex = new Texture(width, height);
	}
  
	public FBTexture(Texture tex) {
		this.tex = tex;
	}
  
	public void render() {
		bind();
		super.render();
	}
        
	void bind() {
		tex.bind();
	}
	
	void bind(int channel) {
		tex.bind(channel);
	}
        
        
    public void drawQuad() {
    	// The quad is built lazily and cached in quadObj, so later calls only bind and draw.
    	if (quadObj == null) createQuadObj();
    	bind();
        quadObj.draw();
    }
	private void createQuadObj() {
		  FBObject o = new FBObject();
		  // Four vertices as a triangle strip form two triangles covering -1..1 in x and y, with
		  // texture coordinates 0..1 mapped corner to corner, all at z 0.001.
		  o.glBegin(GLES20.GL_TRIANGLE_STRIP);
		  o.glTexCoord2f(0, 0);
		  o.glVertex3f(-1.0f, -1.0f, 0.001f); 
		  o.glTexCoord2f(1.0f, 0);
		  o.glVertex3f( 1.0f, -1.0f, 0.001f);  
		  o.glTexCoord2f(0, 1.0f);
		  o.glVertex3f(-1.0f, 1.0f, 0.001f);   
		  o.glTexCoord2f(1.0f, 1.0f);
		  o.glVertex3f( 1.0f, 1.0f, 0.001f);  
		  o.glEnd();
		  o.compileElemArrays();
		  quadObj = o;
	}
}
