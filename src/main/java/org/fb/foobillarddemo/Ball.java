/*
 * A billiard ball scene object whose position lives in the translation entries transform[12..14].
 * render first darkens the table with a shadow quad projected from a light at height 3, then draws
 * the ball itself through one of three level-of-detail children picked by camera distance. When
 * debug or tracing is on, addTracePoint records the path as x,y,z triples and drawTrace draws them
 * as a line strip after the ball.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class Ball extends FBObject  {

    static float fcos(float a) {
        return (float)Math.cos(a);
    };
    static float fsin(float a) {
        return (float)Math.sin(a);
    };
     
    private static FBObject dummyObj = new FBObject();
    private Texture tex;
    private Texture rtex;
    private Texture stex;
    private Texture scratchtex;
    private boolean fallen = false;
    private boolean potted = false;
    private FBObject shadowObj = null;
    private FBObject ballObj = null;
    private ArrayList<Float> trace = new ArrayList<Float>();
    private FloatBuffer traceBuffer = null;
    private boolean drawTrace = false;
    // velocity and angular velocity, m/s and rad/s (the 4th entries are unused)
    float[] v = new float[4];
    float[] omega = new float[4];
    private GL10 gl = getMain().gl;

    public Ball(String strName,
		float fpx, float fpy, float fpz,
		Texture tex,
		Texture rtex,
		Texture stex,
		Texture scratchtex,
		FBObject ballLODs) {
        super();
        this.tex = tex;
        this.rtex = rtex;
        this.stex = stex;
        this.scratchtex = scratchtex;
        
        setName(strName);
        // Position goes into the translation column of the column-major 4x4 transform, the same
        // entries render, draw and addTracePoint read.
        transform[12] = fpx;
        transform[13] = fpy;
        transform[14] = fpz;
        // Half-size of the shadow quad: 0.03 gives a 0.06 square, the default ball diameter,
        // placed at z=0.002 just above the z=0 plane.
        float s = 0.03f;
        float z = 0.002f;

        // draw picks a child of ballLODs by index 0 to 2, so this object needs at least three
        // children.
        ballObj = ballLODs;
        FBObject obj;

        /* The ball shadow is a small textured quad. */
        obj = new FBObject();

        obj.glBegin(GL10.GL_TRIANGLE_STRIP);
        obj.glTexCoord2f(0.0f, 0.0f);
        obj.glVertex3f(-s, -s, z);
        obj.glTexCoord2f(1.0f, 0.0f);
        obj.glVertex3f(s, -s, z);
        obj.glTexCoord2f(0.0f, 1.0f);
        obj.glVertex3f(-s, s, z);
        obj.glTexCoord2f(1.0f, 1.0f);
        obj.glVertex3f(s, s, z);
        obj.glEnd();

        obj.compileElemArrays();

        shadowObj = obj;
    }
    
    public boolean getFallen() {
        return fallen;
    }
    public void setFallen(boolean fallen) {
        this.fallen = fallen;
    }

    public final float getDiameter(){
        return radius*2;
    }
    public void setDiameter(float fNewDiameter){
        radius = 0.5f*fNewDiameter;
    }

    private float radius = 0.03f;
    
    
    @Override
	public void render() {
	if (getVisible()) {
		GL10 gl = getMain().gl;
		float flightalt = 3.0f;
		/* setup shadow texture, etc... */
		if (getMain().gl==null) {
			getMain().replaceShader.apply();
		}

		getMain().pushModelView();

		/* project the shadow from the light height onto the table */
		float fLightFact = flightalt/(flightalt-radius);
		// With the light at height 3, a ball of radius 0.03 at x=1.0 casts its shadow at
		// x=1.0*3/2.97, about 1.0101, so shadows drift slightly away from the origin.
		getMain().translateModelView(transform[12]*fLightFact,transform[13]*fLightFact,0);

		stex.bind();

		/* darken the cloth with the shadow texture, without writing depth */
		if (gl != null) {
	            gl.glEnable(GL10.GL_BLEND);
	            // These factors multiply the cloth by one minus the shadow texel colour: a white
	            // texel turns it black and a black texel leaves it unchanged. Depth writes are off
	            // so the shadow cannot hide the ball drawn next.
	            gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_ONE_MINUS_SRC_COLOR);
	            gl.glDepthMask(false);
	        } else {
	            GLES20.glEnable(GLES20.GL_BLEND);
	            GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
	            GLES20.glDepthMask(false);
	        }

		shadowObj.draw();

		if (gl != null) {
	            gl.glDisable(GL10.GL_BLEND);
	            // Blend and depth writes are restored before the ball pass.
	            gl.glDepthMask(true);
	        } else {
	            GLES20.glDisable(GLES20.GL_BLEND);
	            GLES20.glDepthMask(true);
	        }

		getMain().popModelView();

		if (getMain().gl==null) {
			getMain().replaceShader.remove();
		}

		getMain().enableBlend();

		tex.bind();

		// Reflection and scratch textures are optional and are bound to units 1 and 2 only when
		// given.
		if (rtex!=null) {
			rtex.bind(1);
		}
		if (scratchtex!=null) {
			scratchtex.bind(2);
		}
		
		getMain().pushModelView();

		getMain().multModelView(transform);

		draw();

		getMain().popModelView();
		getMain().disableBlend();
		if (getDebug() || drawTrace) {
			drawTrace();
		}
	}
    }

    void setTrace(boolean tr) {
        drawTrace = tr;
    }
    boolean getTrace() {
        return drawTrace;
    }

    void drawTrace() {
        getMain().colorShader.apply();
        getMain().colorShader.setUniform3f("color", 0.5f, 0.5f, 0.5f);
        dummyObj.draw();
        // A new direct buffer is built on every call, four bytes per float; trace holds only whole
        // x,y,z triples, so capacity/3 below is the vertex count, e.g. 12 floats give 4 vertices.
        traceBuffer = ByteBuffer.allocateDirect(trace.size()*4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

        for (int i=0; i<trace.size(); i++) {
            traceBuffer.put(trace.get(i));
        }
        traceBuffer.position(0);
        int attribPosition = getActualShaderAttrib("Position");
        GLES20.glVertexAttribPointer(attribPosition, 3, GLES20.GL_FLOAT, false, 0, traceBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);

        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, traceBuffer.capacity()/3);

        getMain().colorShader.remove();
    }

    public void clearTrace() {
        if (getDebug() || drawTrace)
            trace.clear();
    }
    public void addTracePoint(float fbx, float fby, float fbz){
        /* Keep a trace array for the ballpath of this ball. */
        trace.add(fbx);
        trace.add(fby);
        trace.add(fbz);
    }
    public void addTracePoint(){
        if (getDebug() || drawTrace){
            // Comparing against the last stored triple keeps a resting ball from filling trace
            // with repeats; s<3 means the trace is still empty.
            int s = trace.size();
            /* only add the current position if it differs from the last point */
            if (s < 3 || trace.get(s - 3) != transform[12]
                    || trace.get(s - 2) != transform[13] || trace.get(s - 1) != transform[14]) {
                addTracePoint(transform[12], transform[13], transform[14]);
            }
        }
    }

    /* Draws the ball with a level of detail chosen by its distance to the camera. */

    @Override
    public void draw() {
        // Multiplying the world-view matrix by transform[12..15] gives the ball centre in camera
        // space.
        float[] distv = new float[4];

        /* get ball position in view space */
	    Matrix.multiplyMV(distv, 0, getMain().worldViewMatrix, 0, transform, 12);

        // 4 divided by the view distance, truncated: beyond 4 units this gives child 0, from just
        // over 2 up to 4 gives child 1, and 2 or closer gives 2 or more, clamped to 2 below; a
        // zero distance casts to Integer.MAX_VALUE and is clamped too.
        int distlod = (int)(4.0/Matrix.length(distv[0], distv[1], distv[2]));

        /* select ball lod by camera distance */
        if (distlod > 2) distlod = 2;

        ballObj.getChild(distlod).draw();
    }

    public String getBallName() {
        // A name of 'r' followed by a digit, such as r7, becomes red; a name starting with 'r'
        // needs a second character, and an empty name fails at charAt(0).
        String bname = getName();
        /* map ball colors to "red" for ball texture */
        if (bname.charAt(0)=='r' && bname.charAt(1) >= '0' && bname.charAt(1) <= '9')
            bname = "red";

        return bname;
    }
}
