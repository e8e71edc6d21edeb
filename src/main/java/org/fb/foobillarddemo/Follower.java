/*
 * Moves this object toward another object's position and orientation as a damped spring. Each
 * update computes a linear acceleration from the position gap and an angular acceleration from the
 * rotation gap in calcForceAndMomentum, then integrates both with proceed in substeps. proceed
 * uses and then clears acc and alpha, so calcForceAndMomentum must run before every proceed. In
 * look-at mode a separate spring point chases the target's look-at point and steers the view
 * direction. lastDist and lastPhi are refreshed on each force calculation and tell getArrived
 * whether the follower has settled.
 */
package org.fb.foobillarddemo;

import android.opengl.Matrix;

public class Follower extends FBObject {

    /**
     * Stiffness (omega) and damping (gamma) for position and orientation; the spring term scales
     * with omega squared and the damping term with gamma.
     */
    private float           omegaPos, gammaPos;
    private float           omegaOri, gammaOri;

    private FBObject        obj;
    /**
     * Rotation and distance gaps from the latest calcForceAndMomentum; both start at 100 so
     * getArrived is false before the first update.
     */
    private float           lastPhi;
    private float           lastDist;

    private float[]         acc, vel;
    private float[]         alpha, omega;

    /**
     * Spring-smoothed look-at point built with the position constants; it is only driven while
     * lookAtMode is set.
     */
    private SpringFloat3    lookAt;
    private float[]         lookAtTarget;

    /**
     * Time in seconds of the previous update; -1 means there has been none yet.
     */
    private double          lastUpdateTime;
    private boolean         lookAtMode;

    // scratch buffers to avoid allocations per frame
    private float[]         m_helpMatrix1, m_helpMatrix2, m_helpMatrix3;
    private float[]         m_helpArray1, m_helpArray2, m_helpArray3;

    public Follower(FBObject obj, float omegaPos, float gammaPos,
            float omegaOri, float gammaOri) {

        this.omegaPos = omegaPos;
        this.gammaPos = gammaPos;
        this.omegaOri = omegaOri;
        this.gammaOri = gammaOri;
        this.obj = obj;

        this.lastPhi = 100f;
        this.lastDist = 100f;

        this.acc = new float[3];
        this.vel = new float[3];
        this.alpha = new float[3];
        this.omega = new float[3];

        lookAt = new SpringFloat3(0, 0, 0, omegaPos, gammaPos);
        lookAtTarget = new float[3];

        lastUpdateTime = -1;
        lookAtMode = false;

        m_helpMatrix1 = new float[16];
        m_helpMatrix2 = new float[16];
        m_helpMatrix3 = new float[16];
        m_helpArray1 = new float[4];
        m_helpArray2 = new float[4];
        m_helpArray3 = new float[4];

        int i;
        for (i = 0; i < 3; i++)
            acc[i] = 0;
        for (i = 0; i < 3; i++)
            alpha[i] = 0;

        for (i = 0; i < 3; i++)
            vel[i] = 0;
        for (i = 0; i < 3; i++)
            omega[i] = 0;

    }

    void setLookAtMode(boolean mode) {
        lookAtMode = mode;
    }

    boolean getLookAtMode(boolean mode) {
        return lookAtMode;
    }

    public void update() {

        // On the first call the clock starts now, so the first step has nearly zero length.
        if (lastUpdateTime <= 0)
            lastUpdateTime = FBUtils.time_s();

        // The substep is the smallest of 0.1 s and 0.1 divided by each constant, so stiffer or
        // more damped springs integrate in finer steps; a zero constant gives infinity and does
        // not lower it. Example: omegaPos 15 and gammaPos 30 give 0.1/30 ≈ 0.0033 s.
        float dtmax = 0.1f;
        float dt = 0.1f / omegaPos;
        if (dt < dtmax)
            dtmax = dt;
        dt = 0.1f / omegaOri;
        if (dt < dtmax)
            dtmax = dt;
        dt = 0.1f / gammaPos;
        if (dt < dtmax)
            dtmax = dt;
        dt = 0.1f / gammaOri;
        if (dt < dtmax)
            dtmax = dt;

        // Elapsed time is capped at 0.1 s, so after a stall at most about 30 substeps of 0.0033 s
        // are run.
        dt = (float) (FBUtils.time_s() - lastUpdateTime);
        if (dt > 0.1)
            dt = 0.1f;

        // Forces are recomputed before every substep because proceed clears them; the remainder,
        // at most dtmax, is stepped last.
        while (dt > dtmax) {
            calcForceAndMomentum(transform, obj.transform);
            proceed(dtmax);
            dt -= dtmax;
        }
        calcForceAndMomentum(transform, obj.transform);
        proceed(dt);

        if (lookAtMode) {
            lookAt.setTarget(obj.getLookAt());
            // The look-at spring advances by the uncapped time since the previous update.
            lookAt.proceed((float) (FBUtils.time_s() - lastUpdateTime));
            super.lookAt(lookAt.get());
        }

        lastUpdateTime = FBUtils.time_s();

    }

    public void proceed(float dt) {
        // Steps longer than 0.2 s are cut to 0.2 s.
        if (dt > 0.2f)
            dt = 0.2f;
        float dth = dt / 2.0f;

        int i;

        // Half velocity step, full position step, second half velocity step: with acc fixed this
        // moves by vel*dt plus acc*dt*dt/2. Indices 12 to 14 hold the translation of the
        // column-major matrix.
        for (i = 0; i < 3; i++)
            vel[i] += acc[i] * dth;
        for (i = 0; i < 3; i++)
            transform[i + 12] += vel[i] * dt;
        for (i = 0; i < 3; i++)
            vel[i] += acc[i] * dth;

        float[] m = m_helpMatrix1, R = m_helpMatrix2;
        System.arraycopy(transform, 0, m, 0, 16);
        float lomega = Matrix.length(omega[0], omega[1], omega[2]);
        // skip the rotation for (near) zero angular velocity
        if (lomega > 1e-10f) {
            // setRotateM takes degrees, so the angle lomega*dt in radians is converted;
            // multiplying the old matrix on the right turns about an axis given in the object's
            // own frame.
            Matrix.setRotateM(R, 0, lomega * dt * 180.0f / (float)Math.PI,
                    omega[0] / lomega, omega[1] / lomega, omega[2] / lomega);
            Matrix.multiplyMM(transform, 0, m, 0, R, 0);
        }

        // Angular velocity changes after the rotation, so this step turns with the previous omega.
        for (i = 0; i < 3; i++)
            omega[i] += alpha[i] * dt;

        // clear acceleration/momentum after proceed

        for (i = 0; i < 3; i++)
            acc[i] = 0;
        for (i = 0; i < 3; i++)
            alpha[i] = 0;

    }

    public void render() {
    }

    private void calcForceAndMomentum(float[] m1, float[] m2) {

        float t[] = m_helpArray1;

        int i;
        for (i = 0; i < 3; i++)
            t[i] = m2[i + 12] - m1[i + 12];
        lastDist = Matrix.length(t[0], t[1], t[2]);

        /* compute transformation from m1 to m2:
         * 
         *   m2 = m1 * R  -->  R = m1^{-1} * m2 = m1^T * m2
         *   
         *   then, calculate axis-angle-representation from R
         *   
         *   normalize m1 and m2
         */

        float[] m1n = m_helpMatrix1;
        // Each of the three basis columns is divided by its length so scale does not distort the
        // rotation comparison; the translation column is copied unchanged.
        float l1, l2, l3;
        l1 = Matrix.length(m1[0], m1[1], m1[2]);
        l2 = Matrix.length(m1[4], m1[5], m1[6]);
        l3 = Matrix.length(m1[8], m1[9], m1[10]);
        for (i = 0; i < 16; i++) {
            m1n[i] = m1[i];
            if (i >= 0 && i < 3)
                m1n[i] /= l1;
            if (i >= 3 && i < 7)
                m1n[i] /= l2;
            if (i >= 7 && i < 11)
                m1n[i] /= l3;
        }

        float[] m2n = m_helpMatrix2;
        l1 = Matrix.length(m2[0], m2[1], m2[2]);
        l2 = Matrix.length(m2[4], m2[5], m2[6]);
        l3 = Matrix.length(m2[8], m2[9], m2[10]);
        for (i = 0; i < 16; i++) {
            m2n[i] = m2[i];
            if (i >= 0 && i < 3)
                m2n[i] /= l1;
            if (i >= 3 && i < 7)
                m2n[i] /= l2;
            if (i >= 7 && i < 11)
                m2n[i] /= l3;
        }

        /* rotation vector from the antisymmetric part of the relative rotation */

        float[] phi = m_helpArray2;
        // Each component subtracts two entries of m1n transposed times m2n that mirror each other
        // across the diagonal; for matching orientations they cancel and phi is zero.
        phi[0] = m1n[2] * m2n[1] + m1n[6] * m2n[5] + m1n[10] * m2n[9]
                - (m1n[1] * m2n[2] + m1n[5] * m2n[6] + m1n[9] * m2n[10]);
        phi[1] = m1n[0] * m2n[2] + m1n[4] * m2n[6] + m1n[8] * m2n[10]
                - (m1n[2] * m2n[0] + m1n[6] * m2n[4] + m1n[10] * m2n[8]);
        phi[2] = m1n[1] * m2n[0] + m1n[5] * m2n[4] + m1n[9] * m2n[8]
                - (m1n[0] * m2n[1] + m1n[4] * m2n[5] + m1n[8] * m2n[9]);
        phi[3] = 0;

        // After this halving the length of phi is the sine of the angle between the two
        // orientations, e.g. 1 for a 90 degree gap; that length is kept as lastPhi.
        phi[0] *= -0.5f;
        phi[1] *= -0.5f;
        phi[2] *= -0.5f;
        lastPhi = Matrix.length(phi[0], phi[1], phi[2]);

        /* transform angles to local coordinate system */

        float[] m1nt = m_helpMatrix3;
        float[] phi2 = m_helpArray3;
        // The transpose of m1n, its inverse for orthonormal columns, rotates phi into m1's own
        // axes, the frame proceed rotates in; phi[3] is 0 so translation plays no part.
        Matrix.transposeM(m1nt, 0, m1n, 0);
        Matrix.multiplyMV(phi2, 0, m1nt, 0, phi, 0);

        // Spring pull on the gap times omega squared, braked by velocity times gamma. Example: a
        // gap of 1 along x at rest with omegaPos 15 gives acc x = 225.
        for (i = 0; i < 3; i++)
            acc[i] = t[i] * omegaPos * omegaPos - vel[i] * gammaPos;
        for (i = 0; i < 3; i++)
            alpha[i] = phi2[i] * omegaOri * omegaOri - omega[i] * gammaOri;

    }

    // check if object has arrived at rendezvous point (or at point of lookAt)
    boolean getArrived() {
        // In look-at mode the look-at spring's remaining distance replaces the orientation gap;
        // both tests use 0.001.
        if (lookAtMode)
            return lastDist < 0.001f && lookAt.getDist() < 0.001f;
        else
            return lastDist < 0.001f && lastPhi < 0.001f;
    }

}
