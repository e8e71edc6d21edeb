/*
 * A texture whose contents evolve through a shader-driven cellular automaton on two equal textures
 * used in ping-pong. Each update renders texFront through the shader into texBack via an
 * off-screen frame buffer, then swaps them, so bind and render always expose the newest state. A
 * random texture on unit 1 and two fresh random values per step also feed the shader, and drawDot
 * paints coloured rectangles into the frame buffer between steps.
 */
package org.fb.foobillarddemo;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.util.Random;

public class Cellomat extends FBTexture {
    private FBFrameBuffer frameBuffer;
    private Texture texFront;
    private Texture texBack;
    private Texture texRand;
    private FBShader shader;
    private FBObject quadObj;
    private FBObject dotObj;
    private Random m_rand = null;
    /**
     * Sizes both textures and the frame buffer from the given width and height.
     */
    public Cellomat(FBShader shader, int texwidth, int texheight) {
        super();
        frameBuffer = new FBFrameBuffer(texwidth,texheight);
        texFront = new Texture(texwidth,texheight);
        texBack = new Texture(texwidth,texheight);
        texRand = new Texture(R.drawable.rand64);
        texRand.bind();
        // Nearest filtering keeps each random texel's value exact instead of blending neighbours.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
        m_rand = new Random();
        this.shader = shader;
        createQuad();
        createDot();
    }
    /**
     * Both ping-pong textures start from the same bitmap, and the frame buffer takes its size from
     * it.
     */
    public Cellomat(FBShader shader,Bitmap bmp) {
        super();
        texFront = new Texture(bmp);
        texBack = new Texture(bmp);
        frameBuffer = new FBFrameBuffer(texFront.getWidth(),texFront.getHeight());
        texRand = new Texture(R.drawable.rand64);
        texRand.bind();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
        m_rand = new Random();
        this.shader = shader;
        createQuad();
        createDot();
    }
    /**
     * Quad spanning -1..1 in x and y with texture coordinates 0..1, drawn once per update to run
     * the shader over the texture.
     */
    void createQuad() {
        FBObject obj;
        float z=0.001f;
        obj = new FBObject();
        obj.glBegin(GLES20.GL_TRIANGLE_STRIP);
        obj.glTexCoord2f(0.0f, 0.0f);
        obj.glVertex3f(-1.0f, -1.0f, z);
        obj.glTexCoord2f(1.0f, 0.0f);
        obj.glVertex3f(1.0f, -1.0f, z);
        obj.glTexCoord2f(0.0f, 1.0f);
        obj.glVertex3f(-1.0f, 1.0f, z);
        obj.glTexCoord2f(1.0f, 1.0f);
        obj.glVertex3f(1.0f, 1.0f, z);
        obj.glEnd();
        obj.compileElemArrays();
        quadObj = obj;        
    }
    void createDot() {
        FBObject obj;
        float z=0.001f;
        obj = new FBObject();
        obj.glBegin(GLES20.GL_TRIANGLE_STRIP);
        obj.glTexCoord2f(0.0f, 0.0f);
        obj.glVertex3f(-1.0f, -1.0f, z);
        obj.glTexCoord2f(1.0f, 0.0f);
        obj.glVertex3f(1.0f, -1.0f, z);
        obj.glTexCoord2f(0.0f, 1.0f);
        obj.glVertex3f(-1.0f, 1.0f, z);
        obj.glTexCoord2f(1.0f, 1.0f);
        obj.glVertex3f(1.0f, 1.0f, z);
        obj.glEnd();
        obj.compileElemArrays();
        dotObj = obj;        
    }
    @Override
	public void render(){
        bind();
        super.render();
    }
    @Override
	public void update(){
        /* one automaton step into the back texture, only on the GLES20 path */
        if (getMain().gl == null) {
        // Depth testing is off for the off-screen pass and turned back on at the end of the step.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // glGetError reads and clears a pending error flag before the frame buffer is bound.
        GLES20.glGetError();
        frameBuffer.enable();
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);

        frameBuffer.setColorTex(texBack);
        texFront.bind();
        texRand.bind(1);
        shader.apply();
        FBLog.e("Cellomat", "ires="+1.0f / texFront.getWidth()+","+1.0f / texFront.getHeight());
        // ires is one texel step, e.g. 1/256 = 0.00390625 for a 256-wide texture.
        shader.setUniform2f("ires", 1.0f / texFront.getWidth(), 1.0f / texFront.getHeight());
        shader.setUniform1i("", 0);
        shader.setUniform1i("", 1);
        shader.setUniform2f("randVal", m_rand.nextFloat(), m_rand.nextFloat());
        quadObj.draw();
        GLES20.glGetError();
        shader.remove();
        frameBuffer.disable();
        // After the swap the freshly rendered texture is texFront, which bind and render use, and
        // the old state becomes the next target.
        swapTextures();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }
    public void swapTextures() {
        Texture x = texBack;
        texBack = texFront;
        texFront = x;
    }
    @Override
	void bind() {
        texFront.bind();
    }
    @Override
	void bind(int channel) {
        texFront.bind(channel);
    }
    public void enableFrameBuffer() {
        GLES20.glGetError();
        frameBuffer.enable();
    }
    public void disableFrameBuffer() {
        GLES20.glGetError();
        frameBuffer.disable();
    }
    /**
     * After identity matrices are loaded, the unit quad scaled by (dx,dy) then moved to (x,y)
     * covers x-dx..x+dx and y-dy..y+dy, e.g. x=0.5 with dx=0.1 spans 0.4..0.6; matrices, shader
     * and depth test are restored afterwards.
     */
    void drawDot(float x,float y,float dx,float dy,float r,float g,float b){
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        getMain().pushMatricesAndLoadIdentity();
        getMain().colorShader.apply();
        getMain().colorShader.setUniform3f("color", r,g,b);
        GLES20.glGetError();
        frameBuffer.enable();
        getMain().translateModelView(x, y, 0.0f);
        getMain().scaleModelView(dx, dy, 1.0f);
        dotObj.draw();
        GLES20.glGetError();
        frameBuffer.disable();
        getMain().colorShader.remove();
        getMain().popMatrices();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }   
}
