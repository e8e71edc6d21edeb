/*
 * Models a static collision element as one point, a line segment or a triangle (pnum 1, 2 or 3)
 * and computes a spring push on an overlapping sphere. The chosen constructor sets pnum, fills pos
 * with that many xyz triples and precomputes n and nL, which calcForceSphere reads to return a
 * contact point and force. Friction, loss and killAngularMom are only stored for other code to
 * read, and render builds the outline once and draws it only in debug mode.
 */
package org.fb.foobillarddemo;

import static android.opengl.GLES20.GL_LINES;
import static android.opengl.GLES20.GL_LINE_STRIP;
import static android.opengl.GLES20.GL_TRIANGLES;

import android.opengl.Matrix;

class Wall extends FBObject
{
  int pnum = 3;
  float spring = 0.001f;
  float[] pos = {0.0f, 0.0f, 0.0f, 
    0.0f, 0.0f, 0.0f, 
    0.0f, 0.0f, 0.0f, 
    0.0f, 0.0f, 0.0f};
  float[] n = {0.0f, 0.0f, 0.0f};
  float nL = 0.0f;
  float mu = 0.00001f;
  float loss = 0.0f;
  boolean killAngularMom = false;
  boolean init = false;

  Wall(float x, float y, float z, float spring, float mu, float loss)
  {
    pnum = 1;
    pos[0] = x;
    pos[1] = y;
    pos[2] = z;
    this.spring = spring;
    this.mu = mu;
    this.loss = loss;
  }

  /**
   * For a segment, n is the unit direction from the first to the second point and nL the segment
   * length.
   */
  Wall(float x, float y, float z, float x2, float y2, float z2, float spring, float mu, float loss)
  {
    pnum = 2;
    pos[0] = x;
    pos[1] = y;
    pos[2] = z;
    pos[3] = x2;
    pos[4] = y2;
    pos[5] = z2;
    n[0] = pos[3]-pos[0];
    n[1] = pos[4]-pos[1];
    n[2] = pos[5]-pos[2];
    nL = (float)Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
    n[0] /= nL;
    n[1] /= nL;
    n[2] /= nL;
    this.spring = spring;
    this.mu = mu;
    this.loss = loss;
  }

  /**
   * For a triangle, n is the unit normal from the cross product of the two edges leaving the first
   * vertex, so its side follows the vertex order.
   */
  Wall(float x, float y, float z, float x2, float y2, float z2, float x3, float y3, float z3, float spring, float mu, float loss)
  {
    pnum = 3;
    pos[0] = x;
    pos[1] = y;
    pos[2] = z;
    pos[3] = x2;
    pos[4] = y2;
    pos[5] = z2;
    pos[6] = x3;
    pos[7] = y3;
    pos[8] = z3;
    float[] v1 = {pos[3]-pos[0], pos[4]-pos[1], pos[5]-pos[2]};
    float[] v2 = {pos[6]-pos[0], pos[7]-pos[1], pos[8]-pos[2]};
    n[0] = v1[1]*v2[2] - v1[2]*v2[1];
    n[1] = v1[2]*v2[0] - v1[0]*v2[2];
    n[2] = v1[0]*v2[1] - v1[1]*v2[0];
    nL = (float)Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
    n[0] /= nL;
    n[1] /= nL;
    n[2] /= nL;
    this.spring = spring;
    this.mu = mu;
    this.loss = loss;
  }

  private final boolean onLine(float x, float y, float z)
  {
    float l = (x-pos[0])*n[0] + (y-pos[1])*n[1] + (z-pos[2])*n[2];
    return l > 0.0 && l < nL;
  }

  /**
   * Projects the point onto the triangle's plane, then solves for barycentric coordinates u, v
   * along the two edges; the strict comparisons treat points on an edge or vertex as outside.
   */
  private final boolean inTriangle(float x, float y, float z)
  {
    float v0x = pos[3]-pos[0];
    float v0y = pos[4]-pos[1];
    float v0z = pos[5]-pos[2];
    float v1x = pos[6]-pos[0];
    float v1y = pos[7]-pos[1];
    float v1z = pos[8]-pos[2];
    float v2x = x-pos[0];
    float v2y = y-pos[1];
    float v2z = z-pos[2];
    float v2n = n[0]*v2x + n[1]*v2y + n[2]*v2z;
    v2x -= n[0]*v2n;
    v2y -= n[1]*v2n;
    v2z -= n[2]*v2n;
    float dot00 = (v0x*v0x + v0y*v0y + v0z*v0z);
    float dot01 = (v0x*v1x + v0y*v1y + v0z*v1z);
    float dot02 = (v0x*v2x + v0y*v2y + v0z*v2z);
    float dot11 = (v1x*v1x + v1y*v1y + v1z*v1z);
    float dot12 = (v1x*v2x + v1y*v2y + v1z*v2z);
    float invDenom = 1.0f / (dot00 * dot11 - dot01 * dot01);
    float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
    float v = (dot00 * dot12 - dot01 * dot02) * invDenom;
    return u > 0.0f && v > 0 && u + v < 1.0f;
  }

  /**
   * Returns false and leaves force and tpos untouched when the sphere of radius r at (x,y,z) does
   * not overlap this shape; otherwise writes the contact point to tpos and a force proportional to
   * the penetration depth to force.
   */
  public final boolean calcForceSphere(float x, float y, float z, float r, float[] force, float[] tpos)
  {
    boolean hit = false;
    if (pnum == 3)
    {
      if (!inTriangle(x, y, z))
        return false;
      float dx = x-pos[0];
      float dy = y-pos[1];
      float dz = z-pos[2];
      // Signed distance from the plane along n; a centre farther than r on either side misses.
      float drn = n[0]*dx+n[1]*dy+n[2]*dz;
      if (drn > r || drn < -r)
        return false;
      tpos[0] = x-n[0]*drn;
      tpos[1] = y-n[1]*drn;
      tpos[2] = z-n[2]*drn;
      
      // Turns distance into penetration with the sign of the side, so the force pushes away on
      // both sides; e.g. drn 0.03, r 0.05 gives -0.02, then 0.02*spring along n.
      if(drn < 0.0f)
        drn += r;
      else
        drn -= r;

      drn *= -spring;
      force[0] = n[0]*drn;
      force[1] = n[1]*drn;
      force[2] = n[2]*drn;
      hit = true;
    }
    if (pnum == 2)
    {
      float dx = x-pos[0];
      float dy = y-pos[1];
      float dz = z-pos[2];
      // Position along the segment direction; centres beyond either end are rejected, so the ends
      // give no contact.
      float drn = n[0]*dx+n[1]*dy+n[2]*dz;
      if (drn < 0.0f)
        return false;
      if (drn > nL)
        return false;
      // Removing the along-segment part leaves the perpendicular offset, checked per axis as a
      // cheap rejection before the exact length.
      dx -= n[0]*drn;
      if (dx > r || dx < -r)
        return false;
      dy -= n[1]*drn;
      if (dy > r || dy < -r)
        return false;
      dz -= n[2]*drn;
      if (dz > r || dz < -r)
        return false;
      drn = Matrix.length(dx, dy, dz);
      if (drn > r)
        return false;
      tpos[0] = x-dx;
      tpos[1] = y-dy;
      tpos[2] = z-dz;
      
      // Scales the offset to length r - drn, the penetration depth, directed away from the
      // segment.
      dx *= (r/drn-1.0f);
      dy *= (r/drn-1.0f);
      dz *= (r/drn-1.0f);
      force[0] = spring*dx;
      force[1] = spring*dy;
      force[2] = spring*dz;
      hit = true;
    } else if (pnum == 1)
    {
      float dx = x-pos[0];
      if (dx > r || dx < -r)
        return false;
      float dy = y-pos[1];
      if (dy > r || dy < -r)
        return false;
      float dz = z-pos[2];
      if (dz > r || dz < -r)
        return false;
      float dr = Matrix.length(dx, dy, dz);
      if (dr > r)
        return false;
      tpos[0] = pos[0];
      tpos[1] = pos[1];
      tpos[2] = pos[2];
      
      // E.g. point at origin, centre (0.03,0,0), r 0.05: dr 0.03, factor 0.667, dx 0.02, so force
      // is spring*0.02 along +x.
      dx *= (r/dr-1.0f);
      dy *= (r/dr-1.0f);
      dz *= (r/dr-1.0f);
      force[0] = spring*dx;
      force[1] = spring*dy;
      force[2] = spring*dz;
      hit = true;
    }
    return hit;
  }

  public void setFrictionCoefficient(float _mu)
  {
    mu = _mu;
  }

  public final float getFrictionCoefficient()
  {
    return mu;
  }

  public void setLoss(float _loss)
  {
    loss = _loss;
  }

  public final float getLoss()
  {
    return loss;
  }

  public final void setKillAngularMom(boolean kill)
  {
    killAngularMom = kill;
  }

  public final boolean getKillAngularMom()
  {
    return killAngularMom;
  }

  @Override
    public void update()
  {
  }

  @Override
    public void render()
  {
    // Geometry is emitted and compiled into element arrays only on the first call; later calls
    // reuse them.
    if (!init)
    {
      init = true;

      if (pnum == 3)
      {
        glBegin(GL_TRIANGLES);
        glBegin(GL_LINE_STRIP);
        glVertex3f(pos[0], pos[1], pos[2]);
        glVertex3f(pos[3], pos[4], pos[5]);
        glVertex3f(pos[6], pos[7], pos[8]);
        glVertex3f(pos[0], pos[1], pos[2]);
        glEnd();
      }
      if (pnum == 2)
      {
        glBegin(GL_LINES);
        glVertex3f(pos[0], pos[1], pos[2]);
        glVertex3f(pos[3], pos[4], pos[5]);
        glEnd();
      }
      if (pnum == 1)
      {
        final float d = 0.01f;
        glBegin(GL_LINES);
        glVertex3f(pos[0]-d, pos[1], pos[2]);
        glVertex3f(pos[0]+d, pos[1], pos[2]);
        glVertex3f(pos[0], pos[1]-d, pos[2]);
        glVertex3f(pos[0], pos[1]+d, pos[2]);
        glVertex3f(pos[0], pos[1], pos[2]-d);
        glVertex3f(pos[0], pos[1], pos[2]+d);
        glEnd();
      }
      compileElemArrays();
    }
    // Colour marks shape type: blue triangle, yellow segment, red point; depth testing is off so
    // outlines show through other geometry.
    if (getDebug())
    {
      getMain().colorShader.apply();
      if (pnum == 3)
        getMain().colorShader.setUniform3f("color", 0.0f, 0.0f, 1.0f);
      if (pnum == 2)
        getMain().colorShader.setUniform3f("color", 1.0f, 1.0f, 0.0f);
      if (pnum == 1)
        getMain().colorShader.setUniform3f("color", 1.0f, 0.0f, 0.0f);
      getMain().disableDepthTest();
      super.render();
      getMain().enableDepthTest();
      getMain().colorShader.remove();
    }
  }
};
