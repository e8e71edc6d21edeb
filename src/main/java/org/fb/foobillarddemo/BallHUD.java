/*
 * Draws and handles the cue-control overlay: a power arc, a spin-offset disc and a quarter-circle
 * angle gauge, arranged in rings around one centre. It has two states: a small gauge in the
 * top-left corner, and a large editable view with SHOOT and BACK buttons. press() maps a touch
 * into the overlay's local space through the same transform that draw() computes, picks a control
 * by radius and angle, and keeps updating that control until release() resets the mode. Other code
 * reads the results through the getters and the read-and-clear change flags, and it can flag the
 * angle or offset as impossible so the overlay flashes red and cycles warning texts.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.FloatMath;

public class BallHUD extends FBObject {

	/**
	 * cueAngle is in radians and, once set by a drag, lies in [0, 0.99·π/2]; cuePower stays in
	 * [0.01, 1]; the offsets lie within the unit circle.
	 */
	private float cueAngle, cuePower, cueOffsX, cueOffsY;
	
	// when offset is set, draw it big for a while
	private float drawOffs = 0, drawOffsTarget = 0;
	/**
	 * lastOffsTime is when the offset was last set; draw() compares it with the clock to shrink
	 * drawOffsTarget back to zero.
	 */
	private double lastDrawTime = 0, lastOffsTime;
	private FBShader hudShader, angleShader, powerShader, offsetShader, offsetBGShader, hudTextShader;
	/**
	 * Chooses between the "ball blocking" and "table blocking" warnings; it is only updated when
	 * an angle or offset is reported invalid.
	 */
	boolean ballBlocking = false;
	/**
	 * Set by the setters and cleared by getAngleChanged/getOffsetChanged, so each change is
	 * reported once.
	 */
	boolean angleChanged = false,offsetChanged = false;
	private float  cuePowerAngle0,cuePowerAngle1; // spread
	
	/**
	 * Drag modes chosen on press and kept until release; 0 means no control is being dragged.
	 */
	private final int setCueOffsetMode = 1;
	private final int setCuePowerMode = 2;
	private final int setCueAngleMode = 3;
	
	private int mode = 0;
	
	/**
	 * The valid* values are only overwritten while the matching flag is being set to invalid, so
	 * they keep the last reported good value.
	 */
	private boolean cueAngleInvalid = false, cueOffsInvalid = false;
	private float validCueAngle, validCueOffsX, validCueOffsY;
	
	private Text pShootText, pBackText;
	private Text powerText = null; // text for power
	private Texture powerTex = null, offsetBGTex = null;
	private FBFrameBuffer powerTexFB = null;
	private Text angleText = null; // text for angle
	private Texture angleTex = null;
	private FBFrameBuffer angleTexFB = null;
	private FBObject powerObj = null, angleObj = null, circleObj = null;
	private Texture rTex = null;

	private Text angleWarning = null, angleWarning1 = null, angleWarning2 = null,
			angleWarning3 = null, angleWarning4 = null, angleWarning5 = null;
	private Text offsetWarning = null, offsetWarning1 = null, offsetWarning2 = null,
		offsetWarning3 = null, offsetWarning4 = null;
	
	private boolean enabled;
	
	/**
	 * Sets defaults first, then the power-arc ends, -π/4 and 5π/4, which press() and
	 * createPowerObj both depend on.
	 */
	public BallHUD() {
		super();
		init();
		cuePowerAngle0 = (float)Math.PI*5/4; // spread
		cuePowerAngle1 = -(float)Math.PI/4;
		enabled = true;
		waitRelease = false;
		transform[0] = 1.0f;
	}
	
	public void init() {
		cueAngle = FBGame.DEFAULT_CUE_ANGLE;
		cuePower = 0.5f;
		cueOffsX = 0;
		cueOffsY = -0.2f;
	}
	
	/**
	 * waitRelease swallows the rest of a touch that toggled the view, so the same finger does not
	 * also start dragging a control.
	 */
	boolean waitRelease = false;
	boolean scaledUp = false;
	public boolean getEnabled() {
		// The overlay still counts as enabled while it is scaled up, even if setEnable(false) was
		// called.
		return enabled || getScaled(); 
	}
	/**
	 * Despite its name, this only flips between the small and large views; the enabled flag is
	 * left untouched.
	 */
	public void toggleEnable() {
		toggleScale();
	}
	public boolean getScaled() {
		return scaledUp;
	}
	public void toggleScale() {
		scaledUp = !scaledUp;
	}
	public void enable() {
		scaledUp = true;
	}
	public void disable() {
		scaledUp = false;
	}
	public void setEnable(boolean enable) {
		enabled = enable;
	}

	private float myclamp(float val, float min, float max) {
		// The max bound is tested first, so if min > max the result is max for large inputs.
		if (val>max) return max;
		if (val<min) return min;
		return val;
	}
	
	public void setCueAngleInvalid(boolean invalid, float val, boolean ballBlocking_) {
		cueAngleInvalid = invalid;
		if (invalid) {
			validCueAngle = val;
			ballBlocking = ballBlocking_;
		}
	}
	public void setCueOffsetInvalid(boolean invalid, float x, float y, boolean ballBlocking_) {
		cueOffsInvalid = invalid;
		if (invalid) {
			validCueOffsX = x;
			validCueOffsY = y;
			ballBlocking = ballBlocking_;
		}
	}
	
	private void setCuePower(float val) {
		// The lower bound of 0.01 keeps the power above zero; the power shader later divides by
		// cuePower.
		cuePower = myclamp(val,0.01f,1);
	}
	private void setCueAngle(float val) {
		cueAngle = val;
		
		// This maps the raw drag angle quadratically: cueAngle = (2·val/π)² with the sign of val,
		// clamped to [0, 0.99], then scaled back by π/2. For example, val = π/4 gives 0.25, which
		// becomes π/8 (22.5°), while val = π/2 gives 0.99·π/2 ≈ 89°, so small angles get finer
		// control.
		cueAngle*=Math.abs(cueAngle);
		cueAngle/=(float)Math.PI;
		cueAngle/=0.5f;
		cueAngle/=(float)Math.PI;
		cueAngle/=0.5f;
		
		cueAngle = myclamp(cueAngle,0,0.99f);
		cueAngle*=(float)Math.PI;
		cueAngle*=0.5f;
		
		angleChanged = true;
	}
	private void setCueOffset(float x, float y) {
		cueOffsX = x;
		cueOffsY = y;
		// r is the squared length; any offset outside the unit circle is pulled back onto it along
		// its direction. For example, (1.2, 0.9) has r = 2.25, so it is divided by 1.5 to give
		// (0.8, 0.6).
		final float r = x*x+y*y;
		if (r>1.0f) {
			final float rSqrt = FloatMath.sqrt(r);
			cueOffsX/=rSqrt;
			cueOffsY/=rSqrt;
		}
		// Setting the target to 0.5 starts draw()'s smoothing toward a large ball; draw() resets
		// the target after 0.5 s.
		drawOffsTarget =  0.5f; // draw big ball for a while
		lastOffsTime = FBUtils.time_s();
		offsetChanged = true;
	}
	

	
	public void setCueOffsetRel(float dx, float dy) {
		// A relative nudge goes through the same clamping as an absolute set.
		setCueOffset(cueOffsX+dx,cueOffsY+dy);
	}
	
	
	public float getCueAngle() { return cueAngle; }
	public float getCuePower() { return cuePower; }
	public float getCueOffsX() { return cueOffsX; }
	public float getCueOffsY() { return cueOffsY; }
	
	@Override
	public boolean click(float x, float y) { 
		return true; 
	}
	
	/**
	 * Returns false while disabled or waiting for release, so the touch falls through to other
	 * handlers.
	 */
	public boolean press(float x_, float y_) {
		if (!enabled) return false;
		if (waitRelease) return false;
		boolean handled = false;
		// The overlay transform computed in draw() is loaded as the click matrix, so hit tests
		// match exactly what was last drawn.
		getMain().pushClickMatrix();
		getMain().setClickMatrixIdentity();
		getMain().multClickMatrix(transform);
		// Converts pixels to normalized device coordinates with y flipped. For example, with width
		// 800, x_ = 600 gives xu = 0.5.
		final float xu= 2.0f*x_/(float)getMain().getWidth()-1;
		final float yu=-2.0f*y_/(float)getMain().getHeight()+1;
		final float []cmInv = getMain().getClickMatrixInverse();
		// construct vector in object space
		final float x = cmInv[0]*xu+cmInv[4]*yu+cmInv[ 8]*0.0f + cmInv[12]*1f;
		final float y = cmInv[1]*xu+cmInv[5]*yu+cmInv[ 9]*0.0f + cmInv[13]*1f;
		float r = (float)Math.sqrt(x*x+y*y);
		FBLog.i("BallHUD.press", "check click unscaled r="+r);
		FBLog.i("BallHUD.press", "scaledUp="+getScaled());
		if (getScaled()) {
			float ang = (float)Math.atan2(y, x);
			if (ang>(float)Math.PI*1.5f) ang-=(float)Math.PI*2;
			// atan2 gives (-π, π]; shifting values below -π/2 by 2π puts the result in [-π/2,
			// 3π/2]. This makes the power arc from -π/4 to 5π/4 one continuous range. For example,
			// a lower-left touch at -3π/4 becomes 5π/4.
			if (ang<-(float)Math.PI/2) ang+=(float)Math.PI*2;
			
			// A control is only chosen at the start of a drag; later moves keep updating the same
			// control even if the finger leaves its ring. The zones are: radius below 0.45 for the
			// offset disc, 0.45–0.75 within the power arc for power, and 0.75–1 in the first
			// quadrant for the angle gauge.
			if (mode == 0) {
				if (pShootText!=null && pShootText.click(x_,y_)) {
					toggleScale();
					// fire() is skipped if no object named "game" exists, but the view still
					// closes and the angle still resets.
					final FBGame game = (FBGame)getMain().getObjByName("game");
					if (game != null) {
						game.fire();
					}
					cueAngle = FBGame.DEFAULT_CUE_ANGLE;
					waitRelease  = true;
					handled = true;
				}
				else if (pBackText!=null && pBackText.click(x_,y_)) {
					toggleScale();
					waitRelease  = true;
					handled = true;
				}
				else
					if (r<0.45f) mode = setCueOffsetMode; 
				   else {
					   if (r<0.75f && ang>cuePowerAngle1 && ang<cuePowerAngle0) mode = setCuePowerMode;
					   else {
						   if (r<1.0f && ang>0 && ang<(float)Math.PI/2) mode = setCueAngleMode;
					   }
				   }
			}
			if (mode != 0) {
				if (mode==setCueOffsetMode) {
					// The touch is scaled so the 0.45 disc maps to about the unit circle, then
					// shifted up by 0.4. For example, (0.225, 0) gives (0.5, 0.4), and
					// setCueOffset then clamps the result to length 1.
					setCueOffset(x/0.45f, y/0.45f+0.4f);
				}
				else {
					if (mode==setCuePowerMode) {
						// Normalizes the angle along the arc from 5π/4 (power 0) to -π/4 (power
						// 1), so power rises clockwise. The top of the ring (π/2) gives (π/2 −
						// 5π/4)/(−3π/2) = 0.5.
						r = (ang-cuePowerAngle0)/(cuePowerAngle1-cuePowerAngle0);
						setCuePower(r);
					}
					else {
						if (mode==setCueAngleMode) setCueAngle(ang);
					}
				}
				handled = true;
			}
		}
		else {
			// In the small view, any tap inside the gauge's radius enlarges it instead of editing
			// a value.
			if (r<1) {
				toggleScale();
				waitRelease  = true;
				handled = true;
			}
		}
		getMain().popClickMatrix();
		return handled;
	}
	
	public boolean release(float x, float y) {
		waitRelease  = false;
		// Clearing the mode makes the next press choose a control again from its position.
		mode = 0;
		return true;
	}

	private void drawQuad() {
		// Builds, draws and frees a throwaway object on every call. The vertex order (bottom-left,
		// bottom-right, top-left, top-right) forms two triangles as a strip. The z of 0.001 is the
		// same small lift used by the arcs.
		final FBObject o = new FBObject();
		o.glBegin(GLES20.GL_TRIANGLE_STRIP);
		o.glTexCoord2f(0,0);
		o.glVertex3f(-1,-1,0.001f);
		o.glTexCoord2f(1,0);
		o.glVertex3f( 1,-1,0.001f);
		o.glTexCoord2f(0,1);
		o.glVertex3f(-1, 1,0.001f);
		o.glTexCoord2f(1,1);
		o.glVertex3f( 1, 1,0.001f);
		o.glEnd();
		o.compileElemArrays();
		o.draw();
		o.deleteElemArrays();
	}
	
	private void drawQuad(float sizeX, float sizeY) {
		final FBObject o = new FBObject();
		o.glBegin(GLES20.GL_TRIANGLE_STRIP);
		o.glTexCoord2f(0,0);
		o.glVertex3f(-0.5f*sizeX,-0.5f*sizeY,0.001f);
		o.glTexCoord2f(1,0);
		o.glVertex3f( 0.5f*sizeX,-0.5f*sizeY,0.001f);
		o.glTexCoord2f(0,1);
		o.glVertex3f(-0.5f*sizeX, 0.5f*sizeY,0.001f);
		o.glTexCoord2f(1,1);
		o.glVertex3f( 0.5f*sizeX, 0.5f*sizeY,0.001f);
		o.glEnd();
		o.compileElemArrays();
		o.draw();
		o.deleteElemArrays();
	}

	private void drawCircle(float r) {
		// The unit disc (inner radius 0, π/64 steps) is built once and reused; scaling the model
		// view sets the actual radius.
		if (circleObj == null) {
			circleObj = new FBObject();
			createArc(circleObj, 0, (float)Math.PI*2, 0,1,(float)Math.PI/64);
		}
		
		getMain().pushModelView();
		getMain().scaleModelView(r, r, 1.0f);
		circleObj.draw();
		getMain().popModelView();
	}
	
	/**
	 * Emits pairs of vertices, inner radius r1 then outer r2, as a triangle strip. Texture u runs
	 * 0→1 along the arc and v runs 0 at r1 to 1 at r2. The step shrinks on the last pass so the
	 * final pair lands exactly on angle2. For example, with the pointer's range -0.4 to 0.4 and
	 * dang = 1, the loop emits one pair at -0.4, then jumps to 0.4. With r1 = 0, this gives a
	 * single wedge.
	 */
	private void createArc(FBObject o,float angle1, float angle2, float r1, float r2, float dang) {
		float ang = angle1;
		o.glBegin(GLES20.GL_TRIANGLE_STRIP);
		while (ang < angle2) {
			o.glTexCoord2f((ang-angle1)/(angle2-angle1), 0);
			o.glNormal3f(-FloatMath.cos(ang), -FloatMath.sin(ang), 0.01f);
			o.glVertex3f(FloatMath.cos(ang)*r1, FloatMath.sin(ang)*r1, 0.001f);
			o.glTexCoord2f((ang-angle1)/(angle2-angle1), 1);
			o.glNormal3f(FloatMath.cos(ang), FloatMath.sin(ang), 0.01f);
			o.glVertex3f(FloatMath.cos(ang)*r2, FloatMath.sin(ang)*r2, 0.001f);
			if (Math.abs(angle2-ang)>dang)
				ang+=dang;
			else 
				ang = angle2;
		}
		// This closing pair at angle2 has no normal of its own.
		o.glTexCoord2f((ang-angle1)/(angle2-angle1), 0);
		o.glVertex3f(FloatMath.cos(ang)*r1, FloatMath.sin(ang)*r1, 0.001f);
		o.glTexCoord2f((ang-angle1)/(angle2-angle1), 1);
		o.glVertex3f(FloatMath.cos(ang)*r2, FloatMath.sin(ang)*r2, 0.001f);
		o.glEnd();
		o.compileElemArrays();
	}
	
	private void createArc(FBObject o, float angle1, float angle2, float r1, float r2) {		
		createArc(o, angle1, angle2, r1, r2, (float)Math.PI/32);		
	}
	
	private void drawArc(float angle1, float angle2, float r1, float r2, float dang) {
		final FBObject o = new FBObject();
		createArc(o, angle1, angle2, r1, r2, dang);
		o.draw();
		o.deleteElemArrays();
	}

	private void drawArc(float angle1, float angle2, float r1, float r2) {
		drawArc(angle1, angle2, r1, r2, (float)Math.PI/32);
	}
	
	private void drawArcN(float angle1, float angle2, float r1, float r2) {
		// Same as drawArc, but with the two end angles passed in swapped order.
		drawArc(angle2, angle1, r1, r2, (float)Math.PI/32);
	}
	
	private void drawShootButton() {
		if (pShootText==null) {
			pShootText = new Text("SHOOT");
			pShootText.setJustify(2);
			pShootText.setFrame(true);
		}
		getMain().pushModelView();
		// When the screen is taller than it is wide, the button sits below the gauge; otherwise it
		// sits to its right. The matrix is column-major, with the last four values holding the
		// translation.
		if (getMain().getScreenAspect()<1.0f) pShootText.setTransform(0.1f,0,0,0, 0,0.1f,0,0, 0,0,0.1f,0, 0.6f,-1.0f,0,1);
			else pShootText.setTransform(0.1f,0,0,0, 0,0.1f,0,0, 0,0,0.1f,0, 1.15f,-0.6f,0,1);
		getMain().replaceShader.apply();
		pShootText.render();
		getMain().replaceShader.remove();
		getMain().popModelView();
	}

	private void drawBackButton() {
		if (pBackText==null) {
			pBackText = new Text("<< BACK");
			pBackText.setJustify(2);
			pBackText.setFrame(true);
		}
		getMain().pushModelView();
		if (getMain().getScreenAspect()<1.0f) pBackText.setTransform(0.1f,0,0,0, 0,0.1f,0,0, 0,0,0.1f,0, -0.6f,-1.0f,0,1);
			else pBackText.setTransform(0.1f,0,0,0, 0,0.1f,0,0, 0,0,0.1f,0, -1.15f,-0.6f,0,1);
		getMain().replaceShader.apply();
		pBackText.render();
		getMain().replaceShader.remove();
		getMain().popModelView();
	}
	
	private void updateCuePowerTex() {
		if (powerText==null) {
			powerText = new Text("power");
			powerText.setJustify(2);
		}

		// Truncates to a whole percentage; for example, power 0.5 shows "Power 50".
		powerText.setText("Power " + String.valueOf((int)(cuePower*100)));
		if (powerTex == null) 
			powerTex = new Texture(1024,64);
		if (powerTexFB == null)
			powerTexFB = new FBFrameBuffer(powerTex.getWidth(),powerTex.getHeight());
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glGetError(); // clear error buffer
		// The text is rendered offscreen into powerTex through a framebuffer created once at the
		// texture's 1024×64 size; the power arc then samples it.
		powerTexFB.enable();
		powerTexFB.setColorTex(powerTex);
		GLES20.glClearColor(0,0,0,1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);
	
		getMain().pushMatricesAndLoadIdentity();
		getMain().translateModelView(0,-0.7f, 0);
		// The negative x scale mirrors the text. The arc's u coordinate grows counterclockwise,
		// which is right to left across the top of the ring.
		getMain().scaleModelView(-0.065f, 0.8f, 1);
		getMain().replaceShader.apply();
		powerText.draw();
		getMain().replaceShader.remove();
		getMain().popMatrices();
	
		GLES20.glGetError();
		powerTexFB.disable();
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}
	
	private void updateCueAngleTex() {
		if (angleText==null) {
			angleText = new Text("angle");
			angleText.setJustify(0);
		}

		// While the angle is invalid, the label shows the last valid angle, in whole degrees; for
		// example, π/8 shows "angle 22".
		angleText.setText("angle " + String.valueOf((int)((cueAngleInvalid?validCueAngle:cueAngle)*180/(float)Math.PI)));
		if (angleTex == null) 
			angleTex = new Texture(512,64);
		if (angleTexFB == null)
			angleTexFB = new FBFrameBuffer(angleTex.getWidth(),angleTex.getHeight());
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glGetError(); // clear error buffer
		angleTexFB.enable();
		angleTexFB.setColorTex(angleTex);
		GLES20.glClearColor(0,0,0,1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);
	
		getMain().pushMatricesAndLoadIdentity();
		getMain().translateModelView(0.9f ,-0.7f, 0);
		getMain().scaleModelView(-0.13f, 0.8f, 1);
		getMain().replaceShader.apply();
		angleText.draw();
		getMain().replaceShader.remove();
		getMain().popMatrices();
	
		GLES20.glGetError();
		angleTexFB.disable();
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	
	
	void createPowerObj() {
		powerObj = new FBObject();
		powerObj.setName("powerObj");
		// outer hollow ring 
		powerObj.addChild("powerOuter", new FBObject());
		FBObject obj = powerObj.getLastChild();
		// The three children share the arc from -π/4 to 5π/4: a grey background ring, a narrower
		// red bar driven by the power, and a ring carrying the rendered power text.
		createArc(obj, cuePowerAngle1, cuePowerAngle0, 0.5f, 0.75f);
		FBShader sh = new FBShader(R.raw.powerhudshader);
		obj.addChild(sh);
		sh.setParameter("color", 0.5f, 0.6f, 0.6f, 0.7f );
		sh.setParameter("texfade", 0.1f, 0.75f);
		sh.setParameter("texcMin", 0,0);
		sh.setParameter("texcMax", 1,1);
		// inner hollow ring texcMin[0] is scaled with power
		obj.addChild(new FBTexture(getMain().whiteTex));
		// The "cuePower" parameter is turned into shader ranges here. texcMin starts at 1 − power,
		// so power 0.3 gives texcMin 0.7. texfade is divided by the current cuePower field, which
		// the 0.01 floor keeps from being zero. Any other name is forwarded unchanged.
		powerObj.addChild("powerInner", new FBObject() {
			@Override
			public void setParameter(String name, float val) {
				if (name.equals("cuePower")) {
					super.setParameter("texcMin", 1f-val,0);
					super.setParameter("texcMax", 1, 1);
					super.setParameter("texfade",0.1f/cuePower,1);
				}
				else
					super.setParameter(name, val);
			}			
		});
		obj = powerObj.getLastChild();
		obj.addChild(new FBTexture(getMain().whiteTex));
		createArc(obj, cuePowerAngle1, cuePowerAngle0, 0.55f, 0.7f);
		sh = new FBShader(R.raw.powerhudshader);
		obj.addChild(sh);
		sh.setParameter("color", 1f, 0.0f,0.0f, 0.75f );
		// ring with the power text on it
		powerObj.addChild("powerText", new FBObject());
		obj = powerObj.getLastChild();
		createArc(obj, cuePowerAngle1, cuePowerAngle0, 0.5f, 0.75f);
		sh = new FBShader(R.raw.replace_c2a);
		obj.addChild(sh);
		obj.addChild(new FBTexture(powerTex));
	}
	
	private void drawCuePower() {
		if (powerObj == null) {
			createPowerObj();
		}
		if (rTex == null)
			rTex = new Texture(R.drawable.spheremap2);
		rTex.bind(1);
		powerObj.setParameter("cuePower", cuePower);
		powerObj.render();
	}

	FBObject createAnglePointer() {
		FBObject o = new FBObject();
		o.setName("pointer");
		o.addChild(new FBObject());
		FBObject o2 = o.getLastChild();
		createArc(o2, -0.4f, 0.4f, 0, 0.12f, 1);
		FBShader sh = new FBShader(R.raw.hudshader);
		o2.addChild(sh);
		sh.setParameter("color", 0,1f,0,0.75f);
		sh.setParameter("texfade", 0.3f,0.3f);
		sh.setParameter("texcMin", 0,0);
		sh.setParameter("texcMax", 1,1);
		o2.addChild(sh);
		// Moves the wedge's tip out to radius 0.9, just inside the gauge's outer edge, before any
		// rotation.
		o2.transform[12] = 0.9f;
		return o;
	}
	
	void createAngleObj() {
		angleObj = new FBObject();
		angleObj.setName("angleObj");
		angleObj.addChild("angleOuter", new FBObject());
		FBObject obj = angleObj.getLastChild();
		// The angle gauge spans the first quadrant, with three layers: a grey scale ring, an inner
		// bar and two pointers, and the angle text ring.
		createArc(obj, 0, (float)Math.PI/2, 0.75f, 1.00f);
		FBShader sh = new FBShader(R.raw.anglehudshader);
		obj.addChild(sh);
		sh.setParameter("color", 0.8f,0.8f,0.8f, 0.7f );
		sh.setParameter("texfade", 0.06f, 0.7f);
		sh.setParameter("texcMin", 0,0);
		sh.setParameter("texcMax", 1,1);
		obj.addChild(new FBTexture(R.drawable.scale90));
		angleObj.addChild("angleInner", new FBObject() {
			@Override
			public void setParameter(String name, float val) {
				if (name.equals("cueAngle")) {
					FBObject o = getObjByName("angleInnerShader"); 
					o.setParameter("texcMin", 0,0);
					// texcMax is the fraction of the quarter arc to fill; for example, angle π/8
					// gives 0.25.
					o.setParameter("texcMax", (val*2)/(float)Math.PI, 1);
					o.setParameter("texfade",(0.15f)/((2*val)/(float)Math.PI),0.75f);
					// The pointer is rotated about z by the angle converted to degrees, since
					// setRotateM takes degrees.
					Matrix.setRotateM(getObjByName("pointer").transform, 0, val*180/(float)Math.PI, 0,0,1);
				}
				if (name.equals("cueAngleValid"))
					Matrix.setRotateM(getObjByName("pointerValid").transform, 0, val*180/(float)Math.PI, 0,0,1);
				else super.setParameter(name, val);
			}			
		});
		obj = angleObj.getLastChild();
		obj.addChild("pointer", createAnglePointer());
		obj.getLastChild().addChild(new FBTexture(getMain().whiteTex));
		obj.addChild("pointerValid", createAnglePointer());
		obj.getLastChild().addChild(new FBTexture(getMain().whiteTex));
		createArc(obj, 0, (float)Math.PI/2, 0.8f, 0.95f);
		sh = new FBShader(R.raw.hudshader);
		obj.addChild(sh);
		sh.setParameter("color", 0, 1.0f,0.0f, 0.75f );
		sh.setName("angleInnerShader");
		angleObj.addChild("angleText", new FBObject());
		obj = angleObj.getLastChild();
		createArc(obj, 0, (float)Math.PI/2, 0.75f, 1.00f);
		sh = new FBShader(R.raw.replace_c2a);
		obj.addChild(sh);
		obj.addChild(new FBTexture(angleTex));
	}
	
	private void drawCueAngle() {
		final double t = FBUtils.time_s();


		if (angleObj == null) {
			createAngleObj();
		}
		
		angleObj.setParameter("cueAngle", cueAngle);
		angleObj.setParameter("cueAngleValid", validCueAngle);
		// The second pointer, showing the last valid angle, only appears while the current angle
		// is invalid.
		angleObj.getObjByName("pointerValid").setVisible(cueAngleInvalid);
		if (cueAngleInvalid) {
			// t − floor(t) is the fraction of the current second. The red channel alternates
			// between 1 and 0.5 every half second, which makes the bar and pointer blink.
			angleObj.getObjByName("angleInnerShader").setParameter("color",t-Math.floor(t)<0.5?1:0.5f,0,0,0.75f);
			angleObj.getObjByName("pointer").setParameter("color",t-Math.floor(t)<0.5?1:0.5f,0,0,0.75f);
		} else {
			angleObj.getObjByName("angleInnerShader").setParameter("color",0, 1.0f,0.0f, 0.75f );
			angleObj.getObjByName("pointer").setParameter("color",0,1f,0, 0.75f);
		}
			
		getMain().pushModelView();
		angleObj.render();
		getMain().popModelView();
		
		if (cueAngleInvalid && getScaled()) {
			if (angleWarning1 == null) { 
				angleWarning1 = new Text("angle not\npossible");
				angleWarning1.setJustify(3);
			}
			if (angleWarning2 == null) {
				angleWarning2 = new Text("ball\nblocking cue");
				angleWarning2.setJustify(3);
			}
			if (angleWarning3 == null) { 
				angleWarning3 = new Text("table\nblocking cue");
				angleWarning3.setJustify(3);
			}
			if (angleWarning4 == null) {
				angleWarning4 = new Text("try different\nangle or offset");
				angleWarning4.setJustify(3);
			}
			if (angleWarning5 == null) {
				angleWarning5 = new Text("neither angle\nnor offset\npossible");
				angleWarning5.setJustify(3);
			}
			// frac(0.15·t) cycles every 1/0.15 ≈ 6.7 s. Multiplying by 3 and truncating gives
			// phase 0, 1 or 2, each lasting about 2.2 s, so exactly one message is always picked.
			// For example, t = 10 gives frac 0.5, then 1.5, so phase 1, the blocking reason.
			if ((int)(3*(0.15*t-Math.floor(0.15*t)))==0)
				angleWarning = cueOffsInvalid?angleWarning5:angleWarning1;
			if ((int)(3*(0.15*t-Math.floor(0.15*t)))==1)
				angleWarning = ballBlocking?angleWarning2:angleWarning3;
			if ((int)(3*(0.15*t-Math.floor(0.15*t)))==2)
				angleWarning = angleWarning4;
			getMain().pushModelView();
			getMain().scaleModelView(0.05f, 0.05f, 1);
			hudTextShader.apply();
			angleWarning.render();
			hudTextShader.remove();
			hudShader.apply();
			getMain().popModelView();			
		}
		
	}
	
	private void drawCueOffsetBG() {
		offsetBGShader.apply();
		if (offsetBGTex == null)
			offsetBGTex = new Texture(R.drawable.spinadjust);
		offsetBGTex.bind();
		
		// The background quad has half-width 0.5. Offsets are drawn at 0.4 times their value, so
		// the unit offset circle stays inside it.
		drawQuad(1.00f, 1.00f);
			
		offsetBGShader.remove();
	}

	private void drawCueOffset() {
		offsetShader.apply();
		// The colour and fade uniforms are reset for the background and again for the markers,
		// because drawCueOffsetBG switches shaders in between.
		offsetShader.setUniform4f("color",0.7f,0.7f,0.7f,0.5f);
		offsetShader.setUniform2f("texfade",0,0.1f);
		offsetShader.setUniform2f("texcMin",0,0);
		offsetShader.setUniform2f("texcMax",1,1);
		getMain().pushModelView();
		drawCueOffsetBG();
		getMain().whiteTex.bind();
		offsetShader.setUniform4f("color",0.0f,0.0f,0.0f,0.7f);
		offsetShader.setParameter("texfade",0,0.2f);
		offsetShader.setParameter("texcMin",0,0);
		offsetShader.setParameter("texcMax",1,1);
		// When the offset is invalid, the last valid position is drawn first in black. The colour
		// is then switched to a blinking red for the current position's marker.
		if (cueOffsInvalid) {
			getMain().pushModelView();
			double t = FBUtils.time_s();
			getMain().translateModelView(validCueOffsX*0.4f, validCueOffsY*0.4f, 0.0f);
			drawCircle(0.06f);
			offsetShader.setUniform4f("color",((t-Math.floor(t)>0.5)?1.0f:0.5f),0.0f,0.0f,0.7f);
			getMain().popModelView();
			getMain().pushModelView();
			getMain().translateModelView(cueOffsX*0.4f, cueOffsY*0.4f, 0.0f);
			drawCircle(0.06f);
			if (offsetWarning1 == null) { 
				offsetWarning1 = new Text("offset not\npossible");
			}
			if (offsetWarning2 == null) {
				offsetWarning2 = new Text("ball\nblocking cue");
			}
			if (offsetWarning3 == null) { 
				offsetWarning3 = new Text("table\nblocking cue");
			}
			if (offsetWarning4 == null) {
				offsetWarning4 = new Text("try different\nangle or offset");
			}
			// The warnings use the same 2.2 s rotation as the angle warnings, and are placed just
			// right of and below the current marker.
			if (getScaled()) {
				getMain().translateModelView(0.1f, -0.05f, 0);
				getMain().scaleModelView(0.05f, 0.05f, 1);
				if ((int)(3*(0.15*t-Math.floor(0.15*t)))==0)
					offsetWarning = offsetWarning1;
				if ((int)(3*(0.15*t-Math.floor(0.15*t)))==1)
					offsetWarning = ballBlocking?offsetWarning2:offsetWarning3;
				if ((int)(3*(0.15*t-Math.floor(0.15*t)))==2)
					offsetWarning = offsetWarning4;
				if (!cueAngleInvalid) { // message for angle is more important
					hudTextShader.apply();
					offsetWarning.render();
					hudTextShader.remove();
				}
			}
			getMain().popModelView();
		} else {
			getMain().pushModelView();
			getMain().translateModelView(cueOffsX*0.4f, cueOffsY*0.4f, 0.0f);
			drawCircle(0.06f);
			getMain().popModelView();
		}
		offsetShader.remove();
		getMain().popModelView();
	}
	
	@Override
	public void update() {	
	}
	
	@Override
	public void draw() {
		
		// Shaders are created on the first draw, which happens once a GL context exists.
		if (hudShader==null) {
			hudShader = new FBShader(R.raw.hudshader);
		}
		if (angleShader==null) {
			angleShader = new FBShader(R.raw.anglehudshader);
		}
		if (powerShader==null) {
			powerShader = new FBShader(R.raw.powerhudshader);
		}
		if (offsetShader==null) {
			offsetShader = new FBShader(R.raw.offsethudshader);
		}
		if (offsetBGShader==null) {
			offsetBGShader = new FBShader(R.raw.replace);
		}
		if (hudTextShader==null) {
			hudTextShader = new FBShader(R.raw.replace_c2a);
		}
		if (enabled) {
			// The label textures are rendered at least once, then refreshed every frame only while
			// the large view is open; the small gauge keeps its last text.
			if (powerTex == null || getScaled() ) updateCuePowerTex();
			if (angleTex == null || getScaled() ) updateCueAngleTex();
			getMain().pushMatricesAndLoadIdentity();
			
			// press() inverts this same transform, so changing the layout here also moves the
			// touch zones.
			if (scaledUp) {
				System.arraycopy(getMain().getUnitMatrix(),0,transform,0,16);
				Matrix.scaleM(transform, 0, 0.7f/getMain().getScreenAspectSqrt(),0.7f*getMain().getScreenAspectSqrt(),1);
			} else {
				System.arraycopy(getMain().getUnitMatrix(),0,transform,0,16);
				// The small view uses 0.4 of the large scale, then shifts so the centre sits 1.2
				// scales from the left and top edges. For example, with aspect root 1, scaleX =
				// 0.28, the centre is at x = −0.664, and the ring's edge is at −0.944.
				final float scaleX = 0.7f/getMain().getScreenAspectSqrt()*0.4f;
				final float scaleY = 0.7f*getMain().getScreenAspectSqrt()*0.4f;
				// keep a margin of 1.2 times the scale from the top left corner
				Matrix.translateM(transform, 0,
						-(1.0f-1.2f*scaleX),
						 (1.0f-1.2f*scaleY),
						 0.0f);
				Matrix.scaleM(transform, 0, scaleX,scaleY,1);
			}
			// Power and offset are drawn with plain blending. Colour blending is only turned on
			// afterwards, for the angle gauge and the buttons.
			getMain().multModelView(transform);
			getMain().disableDepthTest();
			getMain().enableBlend();
			drawCuePower();
			drawCueOffset();
			getMain().disableDepthTest();
			getMain().enableColorBlend();
			getMain().enableBlend();
			drawCueAngle();
			if (getScaled()) drawShootButton();
			if (getScaled()) drawBackButton();
			getMain().disableBlend();
			getMain().enableDepthTest();
			getMain().popMatrices();
		}
		
		// update drawn offset
		
		if (lastDrawTime == 0) lastDrawTime = FBUtils.time_s();
		double t = FBUtils.time_s();
		// The smoothing is independent of frame rate: each 33 ms closes 10% of the gap toward the
		// target. A 66 ms frame uses 0.9² = 0.81.
		float fact = (float)Math.pow(0.9, (t-lastDrawTime)/0.033f);
		drawOffs = drawOffsTarget*(1-fact)+drawOffs*fact; // simple smoothing
		// The large-ball target drops back to zero once 0.5 s have passed since the last offset
		// change.
		if (drawOffsTarget == 0.5f && (t-lastOffsTime)>0.5) drawOffsTarget = 0; // stop drawing large offset after 0.5s
		lastDrawTime = t;
	}
	public boolean getOffsetChanged() {
		// Read-and-clear: the first caller after a change sees true, and later callers see false
		// until the next change.
		boolean chg = offsetChanged;
		offsetChanged = false;
		return chg;
	}
	public boolean getAngleChanged() {
		boolean chg = angleChanged;
		angleChanged = false;
		return chg;
	}
}
