/*
 * Builds a pool table with six pockets as one scene node, then draws it with the textures it
 * needs. The constructor loads and configures the textures, records the six hole positions, and
 * emits cloth and cushion-jaw geometry through the inherited glBegin/glVertex3f/glEnd builder. It
 * also attaches child nodes for the wooden frame, the edge pieces and the hole covers, and finally
 * compiles the element arrays. draw binds the cloth, reflection, pattern and shared random
 * textures to units 0 to 3 before the inherited draw. In debug mode it also draws a lazily built
 * red marker for each hole.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.FloatMath;

import javax.microedition.khronos.opengles.GL10;

/**
 * The table's own vertex data holds the cloth and cushion jaws, while frame, edges and hole covers
 * are separate children with their own shaders and transforms.
 */
public class Table extends FBObject
{
  /**
   * Captured once at construction; it is null when the GLES20 calls are used, and that null test
   * picks the API branch throughout the constructor.
   */
  private GL10 gl;
  /**
   * Half-extents are used everywhere below as _w*0.5 and _h*0.5, so the play area spans x in
   * [-0.635, 0.635] and y in [-1.27, 1.27].
   */
  public float _w, _h;
  /**
   * Loaded in the constructor; draw binds clothTex, rTex and clothPatternTex on each call, so they
   * must stay valid for the node's lifetime.
   */
  private Texture rTex, clothTex, clothPatternTex, frameTex, edgesTex;
  private FBObject cloth, frame, edges;
  /**
   * Flat triples (x, y, r), six holes in total; drawHolePoints uses the third value as the ring
   * radius.
   */
  private float[] holePoints;
  /**
   * Cache for the debug hole marker; it stays null until drawHolePoints first runs and is never
   * rebuilt afterwards.
   */
  private FBObject holePointObj = null;
  
  /**
   * Must run with a current GL context, because it binds textures and sets wrap parameters
   * directly; the geometry is only usable after compileElemArrays at the end.
   */
  public Table()
  {
    super();
    gl = getMain().gl;
    
    // Every vertex coordinate and texture mapping below scales with this value, so changing it
    // resizes the whole table consistently.
    _w = 1.27f; // world width
    // Keeps the table at a 2:1 ratio, so _h is 2.54.
    _h = 2.0f*_w;
    
    // Pushes the two side holes outward by 0.015, giving x = ±0.65 instead of ±0.635. The four
    // corner holes sit exactly on the play-area corners, and every hole has radius 0.03.
    float mirrorCorr = 0.015f;
    
    // holes definition
    holePoints = new float[]{-_w*0.5f, -_h*0.5f, 0.03f,
                              _w*0.5f, -_h*0.5f, 0.03f,
                             -_w*0.5f,  _h*0.5f, 0.03f,
                              _w*0.5f,  _h*0.5f, 0.03f,
                             -_w*0.5f-mirrorCorr, 0*_h*0.5f, 0.03f,
                              _w*0.5f+mirrorCorr, 0*_h*0.5f, 0.03f
                             };    
    
                              
    // Bound to texture unit 1 in draw.
    rTex = new Texture(FBMain.getInstance().context.getResources()
             .openRawResource(R.drawable.spheremap2));
    // Set before any glBegin call, so the geometry emitted below is compiled into vertex buffers.
    setUseVBO(true);       
    
    // wrap modes are set for both OpenGL ES 1.x and 2.0
    clothTex = new Texture(getMain().context.getResources().openRawResource(R.drawable.fbgreen));
    // glTexParameter acts on the currently bound texture, so the bind must come first; clamping
    // keeps the cloth texture from wrapping at its borders.
    clothTex.bind();
    if (gl == null)
    {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
    else
    {
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);    
    }
                     
    // Unlike the cloth, the pattern uses REPEAT, so texture coordinates outside [0,1] tile the
    // pattern rather than smearing the edge texels.
    clothPatternTex = new Texture(getMain().context.getResources()
                      .openRawResource(R.drawable.clothnormal2));
    clothPatternTex.bind();
    if (gl == null)
    {
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
    }
    else
    {
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
      gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);    
    }

    // The shader child is added before the geometry; later getLastChild calls in this constructor
    // rely on it being the most recent child at this point.
    addChild(new FBShader(R.raw.cloth));
    getLastChild().setName("clothShader");

    // One fan from the centre covers the whole cloth. Its outline runs at 0.02 beyond the play
    // area, cuts each corner short, and dents inward at each side pocket; the outline only needs
    // to be star-shaped around the origin for the fan to stay valid.
    glBegin(GL10.GL_TRIANGLE_FAN);
      glNormal3f(0, 0, 1);
      float x, y, z;
      // Corner cut length: each corner of the cloth outline starts 0.07 along each edge from the
      // outer corner (-0.655, -1.29).
      float dhs = 0.07f;
      // Half the gap left for each side pocket along y, so the side jaws sit at y = ±0.05.
      float dh = 0.05f;
      // The fan centre at the origin maps to texture coordinate (0.5, 0.5) on both API paths.
      x = 0; y = 0; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      // Starts at the bottom-left corner cut: x = -0.655 + 0.07 = -0.585, y = -1.29.
      x = -_w*0.5f-0.02f+dhs; y = -_h*0.5f-0.02f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      // The two inner points of each corner cut are offset 0.007 toward the table, which bends the
      // cut slightly inward rather than leaving a straight chamfer.
      x = -_w*0.5f-0.02f+dhs*0.66f+0.007f; 
      y = -_h*0.5f-0.02f+dhs*0.33f+0.007f;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f+dhs*0.33f+0.007f; 
      y = -_h*0.5f-0.02f+dhs*0.66f+0.007f;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f; y = -_h*0.5f-0.02f+dhs; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      // Side-pocket dent on the left: the outline steps in by 0.03, then 0.04 at y = 0, then back
      // out, so the cloth forms a shallow bay under the side hole.
      x = -_w*0.5f-0.02f; y = -dh;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f+0.03f; y = -dh*0.5f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f+0.04f; y = 0f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f+0.03f; y = dh*0.5f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f; y = dh; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      // Top-left corner cut, mirrored from the bottom-left one; the outline continues clockwise
      // around the top and right edges.
      x = -_w*0.5f-0.02f; y = _h*0.5f+0.02f-dhs; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f+dhs*0.33f+0.007f; 
      y = _h*0.5f+0.02f-dhs*0.66f-0.007f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f+dhs*0.66f+0.007f; 
      y = _h*0.5f+0.02f-dhs*0.33f-0.007f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f-0.02f+dhs; y = _h*0.5f+0.02f;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-dhs; y = _h*0.5f+0.02f;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-dhs*0.66f-0.007f; 
      y = _h*0.5f+0.02f-dhs*0.33f-0.007f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-dhs*0.33f-0.007f; 
      y = _h*0.5f+0.02f-dhs*0.66f-0.007f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f; y = _h*0.5f+0.02f-dhs;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f; y = dh; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-0.03f; y = dh*0.5f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-0.04f; y = 0f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-0.03f; y = -dh*0.5f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f; y = -dh; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f; y = -_h*0.5f-0.02f+dhs;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-dhs*0.33f-0.007f; 
      y = -_h*0.5f-0.02f+dhs*0.66f+0.007f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-dhs*0.66f-0.007f; 
      y = -_h*0.5f-0.02f+dhs*0.33f+0.007f; z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f+0.02f-dhs; y = -_h*0.5f-0.02f;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
      // Repeats the first outline vertex so the fan's last triangle closes the outline back to the
      // start.
      x = -_w*0.5f-0.02f+dhs; y = -_h*0.5f-0.02f;
      z = 0f;
      glTexCoord2f(tFuncX(x, y), tFuncY(x, y));
      glVertex3f(x, y, z);
    glEnd();

    // Each four-vertex fan is a flat quad standing from z = 0 to 0.04 between the outer line and
    // the play-area edge, forming one jaw face at a pocket mouth. Its normal is tilted toward the
    // pocket opening.
    glBegin(GL10.GL_TRIANGLE_FAN);
      x = -_w*0.5f + dhs - 0.02f; y = -_h*0.5f - 0.02f; z = 0f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0f; y = -_h*0.5f; z = 0.03f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0f; y = -_h*0.5f; z = 0.04f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0.02f; y = -_h*0.5f - 0.02f; z = 0.04f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_FAN);
      x = _w*0.5f - dhs + 0.02f; y = -_h*0.5f - 0.02f; z = 0f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0f; y = -_h*0.5f; z = 0.03f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0f; y = -_h*0.5f; z = 0.04f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0.02f; y = -_h*0.5f - 0.02f; z = 0.04f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    // Cushion along the bottom edge between the two corner jaws. The vertex pairs go from the
    // outer line at z = 0, to the play edge at z = 0.03, then up to 0.04, then back out at 0.04;
    // the strip therefore joins a slope, a short vertical lip and a flat top.
    glBegin(GL10.GL_TRIANGLE_STRIP);
      x = -_w*0.5f + dhs - 0.02f; y = -_h*0.5f - 0.02f; z = 0f;
      glNormal3f(-0.2f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0.02f; y = -_h*0.5f - 0.02f; z = 0f;
      glNormal3f(-0.2f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0f; y = -_h*0.5f; z = 0.03f;
      glNormal3f(-0.2f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0f; y = -_h*0.5f; z = 0.03f;
      glNormal3f(-0.2f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0f; y = -_h*0.5f; z = 0.04f;
      // From here on the top surface uses an upward normal, while the slope and lip share the
      // slanted normal given before.
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0f; y = -_h*0.5f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0.02f; y = -_h*0.5f - 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0.02f; y = -_h*0.5f - 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_FAN);
      x = -_w*0.5f + dhs - 0.02f; y = _h*0.5f + 0.02f; z = 0f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0f; y = _h*0.5f - 0f; z = 0.03f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0f; y = _h*0.5f - 0f; z = 0.04f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0.02f; y = _h*0.5f + 0.02f; z = 0.04f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_FAN);
      x = _w*0.5f - dhs + 0.02f; y = _h*0.5f + 0.02f; z = 0f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0f; y = _h*0.5f - 0f; z = 0.03f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0f; y = _h*0.5f - 0f; z = 0.04f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0.02f; y = _h*0.5f + 0.02f; z = 0.04f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_STRIP);
      x = -_w*0.5f + dhs - 0.02f; y = _h*0.5f + 0.02f; z = 0f;
      glNormal3f(-0.2f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0.02f; y = _h*0.5f + 0.02f; z = 0f;
      glNormal3f(-0.2f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0f; y = _h*0.5f - 0f; z = 0.03f;
      glNormal3f(-0.2f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0f; y = _h*0.5f - 0f; z = 0.03f;
      glNormal3f(-0.2f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0f; y = _h*0.5f - 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0f; y = _h*0.5f - 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + dhs - 0.02f; y = _h*0.5f + 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - dhs + 0.02f; y = _h*0.5f + 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    // The left long cushion is split at the side pocket into a bottom half (y from -1.2 to -0.05)
    // and a top half, and each half has a jaw quad at both ends.
    glBegin(GL10.GL_TRIANGLE_FAN);
      x = -_w*0.5f - 0.02f; y = -_h*0.5f + dhs - 0.02f; z = 0f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = -_h*0.5f + dhs - 0f; z = 0.03f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = -_h*0.5f + dhs - 0f; z = 0.04f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = -_h*0.5f + dhs - 0.02f; z = 0.04f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    // Lower jaw of the left side pocket: its inner edge sits at y = -0.07, 0.02 beyond the cloth
    // dent at -0.05, which widens the pocket mouth at the top.
    glBegin(GL10.GL_TRIANGLE_FAN);
      x = -_w*0.5f - 0.02f; y = -dh + 0f; z = 0f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = -dh - 0.02f; z = 0.03f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = -dh - 0.02f; z = 0.04f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = -dh + 0f; z = 0.04f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    // Lower-left cushion strip, built in the same slope, lip and top order as the bottom cushion
    // but running along y.
    glBegin(GL10.GL_TRIANGLE_STRIP);
      x = -_w*0.5f - 0.02f; y = -_h*0.5f + dhs - 0.02f; z = 0f;
      glNormal3f(0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = -dh + 0f; z = 0f;
      glNormal3f(0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = -_h*0.5f + dhs - 0f; z = 0.03f;
      glNormal3f(0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = -dh - 0.02f; z = 0.03f;
      glNormal3f(0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = -_h*0.5f + dhs - 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = -dh - 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = -_h*0.5f + dhs - 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = -dh + 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_FAN);
      x = -_w*0.5f - 0.02f; y = dh - 0f; z = 0f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = dh + 0.02f; z = 0.03f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = dh + 0.02f; z = 0.04f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = dh - 0f; z = 0.04f;
      glNormal3f(0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_FAN);
      x = -_w*0.5f - 0.02f; y = _h*0.5f - dhs + 0.02f; z = 0f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = _h*0.5f - dhs + 0f; z = 0.03f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = _h*0.5f - dhs + 0f; z = 0.04f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = _h*0.5f - dhs + 0.02f; z = 0.04f;
      glNormal3f(0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_STRIP);
      x = -_w*0.5f - 0.02f; y = dh - 0f; z = 0f;
      glNormal3f(0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = _h*0.5f - dhs + 0.02f; z = 0f;
      glNormal3f(0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = dh + 0.02f; z = 0.03f;
      glNormal3f(0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = _h*0.5f - dhs + 0f; z = 0.03f;
      glNormal3f(0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = dh + 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f + 0f; y = _h*0.5f - dhs + 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = dh - 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = -_w*0.5f - 0.02f; y = _h*0.5f - dhs + 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    // The right cushions and jaws mirror the left ones in x, with the x sign of each normal
    // flipped.
    glBegin(GL10.GL_TRIANGLE_FAN);
      x = _w*0.5f + 0.02f; y = -_h*0.5f + dhs - 0.02f; z = 0f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = -_h*0.5f + dhs - 0f; z = 0.03f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = -_h*0.5f + dhs - 0f; z = 0.04f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = -_h*0.5f + dhs - 0.02f; z = 0.04f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_FAN);
      x = _w*0.5f + 0.02f; y = -dh + 0f; z = 0f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = -dh - 0.02f; z = 0.03f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = -dh - 0.02f; z = 0.04f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = -dh + 0f; z = 0.04f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_STRIP);
      x = _w*0.5f + 0.02f; y = -_h*0.5f + dhs - 0.02f; z = 0f;
      glNormal3f(-0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = -dh + 0f; z = 0f;
      glNormal3f(-0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = -_h*0.5f + dhs - 0f; z = 0.03f;
      glNormal3f(-0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = -dh - 0.02f; z = 0.03f;
      glNormal3f(-0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = -_h*0.5f + dhs - 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = -dh - 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = -_h*0.5f + dhs - 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = -dh + 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_FAN);
      x = _w*0.5f + 0.02f; y = dh - 0f; z = 0f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = dh + 0.02f; z = 0.03f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = dh + 0.02f; z = 0.04f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = dh - 0f; z = 0.04f;
      glNormal3f(-0.7f, -0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_FAN);
      x = _w*0.5f + 0.02f; y = _h*0.5f - dhs + 0.02f; z = 0f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = _h*0.5f - dhs + 0f; z = 0.03f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = _h*0.5f - dhs + 0f; z = 0.04f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = _h*0.5f - dhs + 0.02f; z = 0.04f;
      glNormal3f(-0.7f, 0.7f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
    glEnd();

    glBegin(GL10.GL_TRIANGLE_STRIP);
      x = _w*0.5f + 0.02f; y = dh - 0f; z = 0f;
      glNormal3f(-0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = _h*0.5f - dhs + 0.02f; z = 0f;
      glNormal3f(-0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = dh + 0.02f; z = 0.03f;
      glNormal3f(-0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = _h*0.5f - dhs + 0f; z = 0.03f;
      glNormal3f(-0.7f, -0.2f, 0);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = dh + 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f - 0f; y = _h*0.5f - dhs + 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = dh - 0f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);
      x = _w*0.5f + 0.02f; y = _h*0.5f - dhs + 0.02f; z = 0.04f;
      glNormal3f(0f, 0f, 1f);
      glTexCoord2f(tFunc2X(x, y), tFunc2Y(x, y));
      glVertex3f(x, y, z);      
    glEnd();

    // --------------------------------------------------------------------------------
    
    frameTex = new Texture(getMain().context.getResources().openRawResource(R.drawable.wood));
    // Used only by the frame child; no field keeps it after the constructor returns.
    Texture scratchTex = new Texture(getMain().context.getResources().openRawResource(R.drawable.woodscratch));
    // The frame is sized to the cloth outline, 0.02 beyond the play area on each side, so it meets
    // the cushion geometry above.
    addChild("table-frame", new TableFrame(gl, _w+0.04f, _h+0.04f, dh, frameTex, scratchTex));

    // A second Texture loaded from the same resource as rTex, shared by all edge and hole-cover
    // pieces.
    edgesTex = new Texture(getMain().context.getResources().openRawResource(R.drawable.spheremap2));
    // Group node for the edge pieces; every following getLastChild() call resolves to this group
    // only while it remains Table's most recently added child.
    addChild("table-edges", new FBObject());
    
      getLastChild().addChild(new FBShader(R.raw.edge));
      getLastChild().getLastChild().setName("edgeShader");
      // All six pieces are built with the same dimensions; the first flag picks a side piece, and
      // the second flag is false here and true for the hole covers.
      getLastChild().addChild("table-edge-ll", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, false, false));
        // getLastChild().getLastChild() is the edge piece just added, so each transform must be
        // applied right after its addChild and before the next one.
        Matrix.translateM(getLastChild().getLastChild().transform, 0, -_w*0.5f-0.02f, -_h*0.5f-0.02f, 0);
      getLastChild().addChild("table-edge-lr", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, false, false));
        Matrix.translateM(getLastChild().getLastChild().transform, 0, _w*0.5f+0.02f, -_h*0.5f-0.02f, 0);
        // translateM and rotateM multiply in place, so the rotation turns the piece about the
        // corner it was just moved to. The four corner pieces receive 0, 90, -90 and 180 degrees.
        Matrix.rotateM(getLastChild().getLastChild().transform, 0, 90, 0, 0, 1);
      getLastChild().addChild("table-edge-ul", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, false, false));
        Matrix.translateM(getLastChild().getLastChild().transform, 0, -_w*0.5f-0.02f, _h*0.5f+0.02f, 0);
        Matrix.rotateM(getLastChild().getLastChild().transform, 0, -90, 0, 0, 1);
      getLastChild().addChild("table-edge-ur", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, false, false));
        Matrix.translateM(getLastChild().getLastChild().transform, 0, _w*0.5f+0.02f, _h*0.5f+0.02f, 0);
        Matrix.rotateM(getLastChild().getLastChild().transform, 0, 180, 0, 0, 1);
      // Side pieces get no translation, so their own geometry must already place them at the side
      // pocket; only the right one is turned 180 degrees to mirror the left.
      getLastChild().addChild("table-edge-l", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, true, false));
      getLastChild().addChild("table-edge-r", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, true, false));
        Matrix.rotateM(getLastChild().getLastChild().transform, 0, 180, 0, 0, 1);

    // Hole covers repeat the edge layout exactly, with the cover flag set and a separate shader,
    // so any change to edge placement must be made in both blocks.
    addChild("table-holecovers", new FBObject());
      getLastChild().addChild(new FBShader(R.raw.edgecover));
      getLastChild().getLastChild().setName("edgeCoverShader");
      getLastChild().addChild("table-holecover-ll", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, false, true));
        Matrix.translateM(getLastChild().getLastChild().transform, 0, -_w*0.5f-0.02f, -_h*0.5f-0.02f, 0);
      getLastChild().addChild("table-holecover-lr", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, false, true));
        Matrix.translateM(getLastChild().getLastChild().transform, 0, _w*0.5f+0.02f, -_h*0.5f-0.02f, 0);
        Matrix.rotateM(getLastChild().getLastChild().transform, 0, 90, 0, 0, 1);
      getLastChild().addChild("table-holecover-ul", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, false, true));
        Matrix.translateM(getLastChild().getLastChild().transform, 0, -_w*0.5f-0.02f, _h*0.5f+0.02f, 0);
        Matrix.rotateM(getLastChild().getLastChild().transform, 0, -90, 0, 0, 1);
      getLastChild().addChild("table-holecover-ur", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, false, true));
        Matrix.translateM(getLastChild().getLastChild().transform, 0, _w*0.5f+0.02f, _h*0.5f+0.02f, 0);
        Matrix.rotateM(getLastChild().getLastChild().transform, 0, 180, 0, 0, 1);
      getLastChild().addChild("table-holecover-l", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, true, true));
      getLastChild().addChild("table-holecover-r", new TableEdge(gl, _w+0.04f, _h+0.04f, dh, edgesTex, true, true));
        Matrix.rotateM(getLastChild().getLastChild().transform, 0, 180, 0, 0, 1);
    
    // Must come after every glBegin/glEnd block above; geometry emitted after this call is not
    // part of the compiled arrays.
    compileElemArrays();
    
  }

  /**
   * On the GLES20 path u follows x directly, with (-0.635, y) mapping to 0. On the GL10 path the
   * axes swap and skew: the corner (-0.635, -1.27) gives u = -1 + 0.5 - 0.1 = -0.6.
   */
  private float tFuncX(float x, float y)
  {
    return getMain().gl == null ? x/_w + 0.5f : y/_w + 0.5f + 0.2f*x/_w;
  }

  /**
   * On the GLES20 path v spans 0 to 1 over the table length. On the GL10 path v follows x over the
   * width, so -0.635 maps to 0 and 0.635 maps to 1.
   */
  private float tFuncY(float x, float y)
  {
    return getMain().gl == null ? y/_h + 0.5f : x/_w + 0.5f;
  }

  /**
   * Uses the same formula as tFuncX, so the cushions and cloth share one texture mapping and meet
   * without a seam.
   */
  private float tFunc2X(float x, float y)
  {
    return getMain().gl == null ? x/_w + 0.5f : y/_w + 0.5f + 0.2f*x/_w;
  }

  private float tFunc2Y(float x, float y)
  {
    return getMain().gl == null ? y/_h + 0.5f : x/_w + 0.5f;
  }
  
  /**
   * Returns the play-area width, not including the 0.02 cloth margin or the frame.
   */
  public float getWidth()
  {
    return _w;
  }

  /**
   * Rebinds the textures on every call, so it never relies on binding state left behind by other
   * nodes.
   */
  @Override
  public void draw()
  {
    GL10 gl = getMain().gl;
    // Unit assignment is cloth to the default unit, reflection map to 1, pattern to 2 and the
    // shared random texture to 3; the cloth shader child is expected to sample them in that
    // layout.
    clothTex.bind();
    rTex.bind(1);
    clothPatternTex.bind(2);
    getMain().rand64Tex.bind(3);
    // The fixed-function path needs a green tint and modulate mode to colour the cloth; the GLES20
    // path leaves this to the shader.
    if (gl != null) gl.glColor4f(0.2f, 1, 0.2f, 1);
    if (gl != null) gl.glTexEnvf(GL10.GL_TEXTURE_ENV, 
                                           GL10.GL_TEXTURE_ENV_MODE, 
                                           GL10.GL_MODULATE);
    // The debug markers are drawn after the table itself, so they appear over the finished table.
    super.draw();
    if (getDebug()) drawHolePoints();
  }
  
  /**
   * Builds the marker object on the first call and only reuses it afterwards, so later edits to
   * holePoints do not show up once it exists.
   */
  public void drawHolePoints()
  {
    // Each hole gets a vertical line through its centre plus a ring of its own radius lying just
    // above the cloth.
    if (holePointObj == null)
    {
      FBObject obj = new FBObject();
      for (int i = 0; i < holePoints.length; i += 3)
      {
        // This is the half-length of the vertical line, so it spans z from -0.1 to 0.1; it is not
        // the ring radius, which comes from holePoints[i+2].
        float radius = 0.1f;
        obj.glBegin(GL10.GL_LINES);
          obj.glVertex3f(holePoints[i+0], holePoints[i+1], -radius);
          obj.glVertex3f(holePoints[i+0], holePoints[i+1], radius);
        obj.glEnd();
        obj.glBegin(GL10.GL_LINE_STRIP);
          // A 0.03 rad step gives about 210 points per ring, since 2π / 0.03 ≈ 209.4.
          for (float ang = 0; ang < 2*Math.PI; ang += 0.03f)
          {
            // The texture coordinate runs from 0 to about 2 around the ring.
            obj.glTexCoord2f(ang/(float)Math.PI, 0);
            obj.glVertex3f(holePoints[i+0] + holePoints[i+2]*FloatMath.cos(ang),
                           holePoints[i+1] + holePoints[i+2]*FloatMath.sin(ang), 
                           0.001f);
          }
        obj.glEnd();
      }
      // Compiled once, before the object is stored in the cache, so the cached object is always
      // ready to draw.
      obj.compileElemArrays();
      holePointObj = obj;
    }
    
    // The flat colour shader is applied only around this draw and removed afterwards, so the
    // table's own shaders are not affected.
    getMain().colorShader.apply();
    getMain().colorShader.setUniform3f("color", 1, 0, 0);
    holePointObj.draw();
    getMain().colorShader.remove();
    
  }

  /**
   * Returns the stored array itself, so any write by a caller changes the table's hole data
   * directly.
   */
  public float[] getHolePoints()
  {
    return holePoints;
  }

}
