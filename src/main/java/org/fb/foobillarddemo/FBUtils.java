/*
 * Static helpers shared by the demo: a seconds clock, fixed-function matrix save and restore,
 * identity matrices, and shader program building from a combined source string or raw resource.
 * They also open, read and write files in app-private or app-specific external storage, and return
 * null instead of throwing when a file cannot be opened. The rest is small numeric and
 * matrix-formatting helpers.
 */
package org.fb.foobillarddemo;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.microedition.khronos.opengles.GL10;

class FBUtils {

  private static String TAG = "FBUtils";

  public static double time_s() {
    // Monotonic seconds from nanoTime with an arbitrary origin, so only differences between calls
    // are meaningful.
    return System.nanoTime()*1e-9d;
  }

  /**
   * Saves and clears both projection and model-view and leaves model-view as the current mode;
   * each call must be matched by popMatrices.
   */
  public static void pushMatricesAndLoadIdentity(GL10 gl) {
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glPushMatrix();
    gl.glLoadIdentity();

    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glPushMatrix();
    gl.glLoadIdentity();
  }

  public static void popMatrices(GL10 gl) {
    // Pops in reverse order of the push, then reselects model-view.
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glPopMatrix();
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glPopMatrix();
    gl.glMatrixMode(GL10.GL_MODELVIEW);
  }

  public static void loadIdentity(float[] m, int offs) {
    // Writes a 4x4 identity at offs: within 0..15 only indices 0, 5, 10 and 15 satisfy i%5==0,
    // which are the diagonal; m needs at least offs+16 elements.
    for(int i=0; i<16; i++) m[offs+i] = ((i%5)==0) ? 1.0f : 0.0f;
  }
    
  /**
   ** Reads vertex - and fragmentShader code from a shader string
   ** and calls createProgram(String vertexSource, String fragmentSource)
   */
  public static int loadShader(String src)
  {
    // The vertex part ends one character before the marker and the fragment part starts at the
    // marker itself; without the marker indexOf gives -1 and substring throws
    // StringIndexOutOfBoundsException.
    String vertexSource = src.substring(0,src.indexOf("/*ARB_fragment_shader*/")-1);
    String fragmentSource = src.substring(src.indexOf("/*ARB_fragment_shader*/"));
    return createProgram(vertexSource, fragmentSource);
  }

  /* load a shader string from a raw resource */
  public static int loadShader(int id) {
    FBLog.i("FBUtils.loadShader", "loading shader " + FBMain.getInstance().context.getResources().getString(id));
    InputStream is = FBMain.getInstance().context.getResources().openRawResource(id);
    StringBuilder sb = new StringBuilder();
    String line = null;
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    do {
      try {
        line = reader.readLine();
      } catch (IOException e) { }
      // readLine strips terminators, so each line gets '\n' back and the source keeps its line
      // structure.
      if (line != null) sb.append(line+'\n');
    } while (line != null);
    try { reader.close(); } catch (IOException e) { }
    return loadShader(sb.toString());
  }

  /**
   * Returns a linked program id, or 0 after deleting whatever was created so far if either compile
   * or the link fails.
   */
  private static int createProgram(String vertexSource, String fragmentSource) {

	FBLog.e("compiling vertShader", "hallo");
    int vertexShader = loadSingleShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    if (vertexShader == 0) {
        return 0;
    }

    FBLog.e("compiling pixShader", "hallo");
    int pixelShader = loadSingleShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
    if (pixelShader == 0) {
        GLES20.glDeleteShader(vertexShader);
        return 0;
    }

    FBLog.e("linking", "hallo");
    int program = GLES20.glCreateProgram();
    if (program != 0) {
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, pixelShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On failure the info log is read before the program is deleted, since it is gone
        // afterwards.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            FBLog.e(TAG, "Could not link program: ");
            FBLog.e(TAG, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
    // Shaders attached to a program are freed with it.
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(pixelShader);
    return program;
  }

        /**
         * Returns the compiled shader id, or 0 if creation or compilation failed, logging the
         * compiler's info log in the latter case.
         */
        private static int loadSingleShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                FBLog.e(TAG, "Could not compile shader " + shaderType + ":");
                FBLog.e(TAG, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
  
  /* try open files for output - handle exceptions */
  public static FileOutputStream openFileOutput(String filename, boolean useExternalFiles) {
    FileOutputStream fOut = null;
    try {
      if (useExternalFiles) {
        fOut = new FileOutputStream(new File(FBMain.getInstance().context.getExternalFilesDir(null), filename));
      } else {
        fOut = FBMain.getInstance().context.openFileOutput(filename, Context.MODE_PRIVATE);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return fOut;
  }
  
  /* try open files to read from - handle exceptions */
  public static FileInputStream openFileInput(String filename, boolean useExternalFiles) {
    FileInputStream fIn = null;
    try {
      // Same storage choice as openFileOutput; a missing file raises FileNotFoundException, caught
      // here as an IOException, giving null.
      if (useExternalFiles) {
        fIn = new FileInputStream(new File(FBMain.getInstance().context.getExternalFilesDir(null), filename));
      } else {
        fIn = FBMain.getInstance().context.openFileInput(filename);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return fIn;
  }
  public static FileOutputStream openFileOutput(String filename) {
    return openFileOutput(filename, false);
  }
  public static FileInputStream openFileInput(String filename) {
    return openFileInput(filename, false);
  }
  
  /* read the first line of a text file */
  public static String loadFile2String(String filename, boolean useExternalFiles) {
    FileInputStream fIn = null;
    String str = null;
    try {
      fIn = openFileInput(filename, useExternalFiles);
      if (fIn != null) {
        BufferedReader r = new BufferedReader(new InputStreamReader(fIn));
        str = r.readLine();
        r.close();
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return str;
  }
  
  /* save a string to a text file */
  public static void saveString2File(String str, String filename, boolean useExternalFiles) {
    FBLog.e("FBUtils", "saving file");
    try {
      FileOutputStream fOut = openFileOutput(filename, useExternalFiles);
        if (fOut != null) {
          // Uses the platform default charset; when the file cannot be opened nothing is written
          // and no error reaches the caller.
          OutputStreamWriter osw = new OutputStreamWriter(fOut);
          osw.write(str);
          osw.flush();
          osw.close();
        }
    } catch (IOException ioe) {
        ioe.printStackTrace();
    }
  }
  
  /* read the first line of a text file */
  public static String loadFile2String(String filename) {
    return loadFile2String(filename, false);
  }
  
  /* save a string to a text file */
  public static void saveString2File(String str, String filename) {
    saveString2File(str, filename, false);
  }
  
  
  /**
   * An interruption ends the sleep early and prints the trace instead of propagating.
   */
  public static void sleep(int msec) {
    try {
      Thread.sleep(msec);        
    } catch (InterruptedException e) {
      e.printStackTrace();
    }    
  }
  public static double fract(double x) {
    // Fraction toward negative infinity, always in [0, 1): fract(-1.25) = -1.25 - (-2) = 0.75.
    return x - Math.floor(x);
  }
  /**
   * On a tie, or when a comparison with NaN is false, the second argument is returned: max(NaN,
   * 1f) gives 1.
   */
  public static int max(int a, int b) { return (a>b) ? a : b; }
  public static int min(int a, int b) { return (a<b) ? a : b; }
  public static float max(float a, float b) { return (a>b) ? a : b; }
  public static float min(float a, float b) { return (a<b) ? a : b; }
  public static double max(double a, double b) { return (a>b) ? a : b; }
  public static double min(double a, double b) { return (a<b) ? a : b; }
  
  /**
   * Prints all 16 entries in array order, separating each group of four with ",  "; m must hold at
   * least 16 values.
   */
  public static String matrix2String(float[] m) {
    return      " "+m[0]+","+m[1]+","+m[2]+","+m[3]+
            ",  "+m[4]+","+m[5]+","+m[6]+","+m[7]+
            ",  "+m[8]+","+m[9]+","+m[10]+","+m[11]+
            ",  "+m[12]+","+m[13]+","+m[14]+","+m[15];
  }
}
