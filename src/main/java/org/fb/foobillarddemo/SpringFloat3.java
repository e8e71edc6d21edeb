/*
 * Moves a 3D value towards a target like a damped spring, each component accelerated by omega
 * squared times its distance to the target minus gamma times its velocity. Callers set a target
 * and call proceed each frame; get and getTarget return the internal arrays, so changes to them
 * alter the spring.
 */
package org.fb.foobillarddemo;

import android.opengl.Matrix;

class SpringFloat3 {

	private float value[] = new float[] { 0,0,0};  // value
	private float target[] = new float[] { 0,0,0};  // target
	private float omega = 1f;      // eigenbewegungsfrequenz
	private float gamma = 1f;      // daempfungsterm

	private float acceleration[] = new float[] { 0,0,0};
	private float velocity[] = new float[] { 0,0,0};

	public SpringFloat3(float X, float Y, float Z, float omega, float gamma) {
		setTarget(X,Y,Z);
		this.value[0] = X;
		this.value[1] = Y;
		this.value[2] = Z;
		this.omega = omega;
		this.gamma = gamma;
	}

	public void setTarget(float[] target) {
		
		this.target[0] = target[0];
		this.target[1] = target[1];
		this.target[2] = target[2];
	}

	public void setTarget(float X, float Y, float Z) {
		
		this.target[0] = X;
		this.target[1] = Y;
		this.target[2] = Z;
	}
	
	public float[] getTarget() {
		return target;
	}

	public float[] get() {
		return value;
	}
	
	public float getDist() {
		
		return Matrix.length(
			target[0] - value[0],
			target[1] - value[1],
			target[2] - value[2]);
	}

	public void proceed(float dt) {
		
		float g = -gamma;
		float dt_ = dt;
		float t = dt;
		while((t > 0.1/gamma)||(t > 0.1/omega)) t /= 2f;
		while (dt_ > 0){
			dt_ -= t;
			for(int i = 0; i<3; i++) {
				// Velocity Verlet: half kicks around the position update use the acceleration
				// stored by the previous substep.
				velocity[i] += t * acceleration[i]/2f;
				value[i] += t * velocity[i];
				velocity[i] += t * acceleration[i]/2f;
				
				acceleration[i] = (target[i] - value[i]) * omega * omega;
				acceleration[i] += velocity[i] * g;
			}
		}
	}
	
}
