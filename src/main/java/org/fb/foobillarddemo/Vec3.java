/*
 * Static helpers for 3-component float vectors held in plain arrays, writing results into a
 * caller-supplied destination d; the offset overloads address a vector starting at any index of a
 * packed array.
 */
package org.fb.foobillarddemo;

import android.opengl.Matrix;

class Vec3
{
  public static float[] create(float x, float y, float z)
  {
    float[] v = {x, y, z};
    return v;
  }

  /**
   * d must not be the same array as s1 or s2, since d[0] is written before s1[0] and s2[0] are
   * read for d[1].
   */
  public static void cross(float[] d, float[] s1, float[] s2)
  {
    d[0] = s1[1] * s2[2] - s1[2] * s2[1];
    d[1] = s1[2] * s2[0] - s1[0] * s2[2];
    d[2] = s1[0] * s2[1] - s1[1] * s2[0];
  }

  public static float dot(float[] v1, float[] v2)
  {
    return v1[0]*v2[0]+v1[1]*v2[1]+v1[2]*v2[2];
  }

  public static float dot(float[] v1, int offs1, float[] v2, int offs2)
  {
    return v1[offs1+0]*v2[offs2+0]+v1[offs1+1]*v2[offs2+1]+v1[offs1+2]*v2[offs2+2];
  }

  public static void add(float[] d, float[] v1, float[] v2)
  {
    d[0] = v1[0]+v2[0];
    d[1] = v1[1]+v2[1];
    d[2] = v1[2]+v2[2];
  }

  public static void add(float[] d, int id, float[] v1, int iv1, float[] v2, int iv2)
  {
    d[id+0] = v1[iv1+0]+v2[iv2+0];
    d[id+1] = v1[iv1+1]+v2[iv2+1];
    d[id+2] = v1[iv1+2]+v2[iv2+2];
  }

  public static void mul(float[] d, float[] v1, float f)
  {
    d[0] = v1[0]*f;
    d[1] = v1[1]*f;
    d[2] = v1[2]*f;
  }

  public static void mul(float[] d, int id, float[] v1, int iv1, float f)
  {
    d[id+0] = v1[iv1+0]*f;
    d[id+1] = v1[iv1+1]*f;
    d[id+2] = v1[iv1+2]*f;
  }

  /**
   * Component-wise product, not a dot or cross product; e.g. (1,2,3) and (4,5,6) give (4,10,18).
   */
  public static void mul(float[] d, float[] v1, float[] v2)
  {
    d[0] = v1[0]*v2[0];
    d[1] = v1[1]*v2[1];
    d[2] = v1[2]*v2[2];
  }

  public static float length(float[] v)
  {
    return Matrix.length(v[0], v[1], v[2]);
  }

  /**
   * Scales in place to unit length, so the passed array itself is changed.
   */
  public static void normalize(float[] v)
  {
    float L = length(v);
    v[0] /= L;
    v[1] /= L;
    v[2] /= L;
  }
};
