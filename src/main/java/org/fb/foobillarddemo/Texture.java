/*
 * Creates OpenGL 2D textures from an input stream, a Bitmap, a raw resource, a solid colour or
 * empty storage, and later binds them or dumps them to a file. Every GL call first checks FBMain's
 * gl field: when it is non-null the fixed-function GL10 object is used, otherwise the static
 * GLES20 calls are. Each creating path generates one texture name, binds it, sets filtering and
 * uploads or allocates level 0, and leaves the texture bound. After that, id, width and height
 * describe the texture for getID, bind and save_tga. All of these calls must run on the thread
 * that owns the current GL context.
 */
package org.fb.foobillarddemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

class Texture
{
	/**
	 * GL texture name. It stays 0 when no texture was generated, and under GL10 bind(int) treats
	 * any value of 0 or below as nothing to bind.
	 */
	private int id;
	private int width;
	private int height;
	
	public Texture(InputStream is) 
	{
		load(is);
	}

	public Texture(Bitmap bmp) 
	{
		loadBitmap(bmp);
	}
	
	/**
	 * Resources whose type name is "float" go to loadFloat, and all others are decoded as images.
	 * The stream is closed afterwards, and a failure to close it is ignored.
	 */
	public Texture(int res) 
	{
		FBLog.i("Texture","typename "+ FBMain.getInstance().context.getResources().getResourceTypeName(res));
		InputStream is = FBMain.getInstance().context.getResources().openRawResource(res);
		if (FBMain.getInstance().context.getResources().getResourceTypeName(res).equals("float"))
			loadFloat( is );
		else
			load( is );
		try { is.close(); } catch (IOException e) { }
	}

	/**
	 * Allocates RGBA storage of w by h with no initial data, so its texels are undefined until
	 * something draws or uploads into it. Filtering is linear with no mipmaps.
	 */
	public Texture(int w, int h) 
	{
		width = w;
		height = h;
		
		// create texture
		GL10 gl = FBMain.getInstance().gl;
		int[] textures = new int[1];
		if(gl!=null)
		{
			gl.glGenTextures(1, textures, 0);
			id = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, id);

			// setup filter
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// create texture
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		}
		else
		{
			GLES20.glGenTextures(1, textures, 0);
			id = textures[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);

			// setup filter
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// create texture
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		}
	}

	/**
	 * Fills a w*h RGBA buffer with one colour at full alpha. Each channel is 255*c cast to byte
	 * with no clamping, so only inputs from 0 to 1 map onto 0..255. For example, r=0.5 gives
	 * 127.5, truncated to 127, and r=1.0 gives 255, stored as the byte pattern 0xFF.
	 */
	public Texture(int w, int h, float r, float g, float b) 
	{
		// A direct buffer in native order is needed because GL uploads read native memory. The
		// absolute puts leave the position at 0, so glTexImage2D reads from the start of the
		// buffer.
		ByteBuffer bb = ByteBuffer.allocateDirect(w*h*4).order(ByteOrder.nativeOrder());
		for (int i=0; i<w*h; i++)
		{
			bb.put(i*4+0, (byte)(255.0f*r) );
			bb.put(i*4+1, (byte)(255.0f*g) );
			bb.put(i*4+2, (byte)(255.0f*b) );
			bb.put(i*4+3, (byte)255 );
		}
		width = w;
		height = h;
		GL10 gl = FBMain.getInstance().gl;	
		int[] textures = new int[1];
		if(gl!=null)
		{
			gl.glGenTextures(1, textures, 0);
			id = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, id);

			// setup filter
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// create texture
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
		}
		else
		{
			GLES20.glGenTextures(1, textures, 0);
			id = textures[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);

			// setup filter
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// create texture
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
		}
	}

	/**
	 * Allocates empty storage with n channels. n==3 gives RGB with linear filtering under either
	 * API, and n==1 gives one-byte luminance with nearest filtering, but on GLES20 only. Any other
	 * n, or n==1 under GL10, creates no texture and leaves id at 0.
	 */
	public Texture(int w, int h, int n) 
	{
		width = w;
		height = h;
		GL10 gl = FBMain.getInstance().gl;	
		int[] textures = new int[1];
		if(gl!=null)
		{
			if (n==3)
			{
				gl.glGenTextures(1, textures, 0);
				id = textures[0];
				gl.glBindTexture(GL10.GL_TEXTURE_2D, id);

				// setup filter
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

				// create texture
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, width, height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, null);
			}
		}
		else
		{
			if (n==3)
			{
				GLES20.glGenTextures(1, textures, 0);
				id = textures[0];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);

				// setup filter
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

				// create texture
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
			}
	
			if (n==1)
			{
				GLES20.glGenTextures(1, textures, 0);
				id = textures[0];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);

				// setup filter
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

				// clear pending errors, then create texture
				GLES20.glGetError();
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
				checkGlError("glTexImage2D");
			}
		}
	}
	/**
	 * Logs and throws on the first pending GL error, so the loop body runs at most once. Callers
	 * must clear older errors first, or those errors would be reported against op.
	 */
	private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
    		FBLog.e("FBFrameBuffer", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

	int getWidth()
	{
		return width;
	}

	int getHeight()
	{
		return height;
	}

	int getID()
	{
		return id;
	}

	/**
	 * Uploads bmp as level 0 of a new texture and records its size, with GLUtils deriving format
	 * and type from the bitmap. When FBMain has no instance, nothing happens and id, width and
	 * height keep their old values.
	 */
	public void loadBitmap(Bitmap bmp)
	{
		  FBMain main = FBMain.getInstance();
		  if (main!=null)
		  {
			  GL10 gl = main.gl;
			  int[] textures = new int[1];
			  if(gl!=null)
			  {
				  gl.glGenTextures(1, textures, 0);
				  id = textures[0];
				  gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
				  GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
				  gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				  gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			  }
			  else
			  {
				  GLES20.glGenTextures(1, textures, 0);
				  id = textures[0];
				  FBLog.i("loadBitMap", "h="+bmp.getWidth()+" w="+bmp.getHeight());
				  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
				  GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);			  
				  // Mipmaps must be built after level 0 is uploaded, because they are downsampled
				  // from it. The mipmapped min filter set below relies on them being present.
				  GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				  GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
				  GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			  }
			  width = bmp.getWidth();
			  height = bmp.getHeight();
		  }
	}

	public void loadFloat(InputStream is)
	{
	}
	
	/**
	 * BitmapFactory.decodeStream returns null when the data cannot be decoded.
	 */
	public void load(InputStream is) 
	{
		Bitmap bmp = BitmapFactory.decodeStream(is);
		loadBitmap(bmp);
	}

	public void save_tga(String name) 
	{
		save_tga(name,null);
	}

	/**
	 * Writes a 32-bit uncompressed TGA into the app's private files directory: an 18-byte header
	 * followed by width*height*4 pixel bytes. The pixels come from the given buffer's backing
	 * array, which must hold at least that many bytes, or from a zeroed array when pixels is null.
	 * IO failures are printed and otherwise swallowed.
	 */
	public void save_tga(String name, ByteBuffer pixels) 
	{
		byte[] data;
		if (pixels==null)
			data = new byte[width*height*4];
		else
			data = pixels.array();

		bind();
		FBLog.i("Texture", "saving to "+ FBMain.getInstance().context.getFilesDir().getAbsolutePath()+"/"+name);

		FileOutputStream fOut;
		try 
		{
			fOut = FBMain.getInstance().context.openFileOutput(name, Context.MODE_PRIVATE);
			byte[] b = new byte[width*height*4+18];
			for (int i=0; i<18; i++)
				b[i] = 0;
			b[2] = 2; // uncompressed true-color
			// Header sizes are stored as 16-bit little-endian values, so a width of 640 is written
			// as the bytes 0x80 then 0x02.
			b[12] = (byte)( (width) & 0xff ); // width
			b[13] = (byte)(((width) & 0xff00) >> 8 ); // width
			b[14] = (byte)( (height) & 0xff ); // height
			b[15] = (byte)(((height) & 0xff00) >> 8 ); // height
			b[16] = 32; // 32-bit
			// 40 is 0x28: its low nibble gives 8 alpha bits, and bit 5 selects a top-left origin.
			b[17] = 40; // origin, alpha ch = 8bit			

			// fast copy
			System.arraycopy(data, 0, b, 18, width*height*4);

			// swap red and blue
			for (int i=18; i<width*height*4+18; i+=4)
			{
				byte c = b[i];
				b[i] = b[i+2];
				b[i+2] = c;
			}
				
			fOut.write(b,0,width*height*4+18);

			fOut.flush();
			fOut.close();
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Binds to whichever texture unit is currently active.
	 */
	public void bind()
	{
		FBMain main = FBMain.getInstance();
		if (main!=null)
		{
			GL10 gl = main.gl;
			if(gl!=null)
			{
				gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
			}
			else
			{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
			}	
		}
	}
	
	/**
	 * Binds to unit channel, then makes unit 0 active again, so later bind() calls and texture
	 * setup land on unit 0. Under GL10, an id of 0 or below skips the whole sequence.
	 */
	public void bind( int channel )
	{
		FBMain main = FBMain.getInstance();
		if (main!=null)
		{
			GL10 gl = main.gl;
			if(gl!=null)
			{
				if (id <= 0)
					return;
				gl.glActiveTexture(GL10.GL_TEXTURE0+channel);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
				gl.glActiveTexture(GL10.GL_TEXTURE0);
			}
			else
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0+channel);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			}
		}
	}
}
