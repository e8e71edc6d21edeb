/*
 * Connects the GLSurfaceView callbacks and the view's input calls to an FBMain scene. The scene is
 * built on the first onSurfaceChanged with a "game" child and a "view0" view that uses the main
 * camera; later size changes only resize and replace "view0". onDrawFrame updates and renders the
 * scene once it exists. Each input method looks up "game" by name at call time and does nothing
 * while main or the game is missing.
 */
package org.fb.foobillarddemo;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.FloatMath;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//
//example class for a very basic FooBillard OpenGL ES application.
//
public class FooBillardRenderer implements GLSurfaceView.Renderer {

    // keep track of ES version
    // 2 --> ES 2.0
    // otherwise --> ES 1.1
    private int glVersion = 1;

    // FooBillard main object
    private FBMain main = null;
        
    //
    // The following fields are not used by this renderer
    //
    
    // RGB background clear color
    private float _red = 0.2f, _green = 0.3f, _blue = 0.4f;
    // azimuth
    private float _azim = 0.0f;
    // elevation
    private float _elev = 0.0f;
    // table offset x,y,z
    private float _xoffs = 0, _yoffs = 0, _zoffs = -5;

    private Context     context;
    // GL stuff
    private Table       _table = null;
    private FBObject    _balls = null;
    private FBObject    _walls = null;

    private float[]     lightPos1 = { 0,-1,4,0};
    private float[]     lightPos2 = { 0, 1,4,0};
    private float[]     white = {1f,1f,1f,1f};
    private float[]     amb = {.1f,.1f,.1f,1f};

    private float       _fdummy = 0;
    
    // SpringFloat positions and orientations
    private SpringFloat3 pos = new SpringFloat3(0,0,-0.5f,15f,30f);
    private SpringFloat3 ori = new SpringFloat3(15f,0,0,15f,30f);
    
    /**
     * Surface size in pixels from onSurfaceChanged; move scales drag distances by xres.
     */
    private float       xres, yres;
        
    // old stuff for some touch input feeling testing
    private FBObject wallArray[] = { null,null,null,null,null,
            null,null,null,null,null,null,null,null,null,
            null,null,null,null,null,null,null,null,
            null,null,null,null,null,null,null,null,null,null,null,null,null };
    private boolean lastFrameMoving = false;
    private Text       fpsText = null;
    private MediaPlayer mp = null;
    private SoundPool    sound = null;
    private int          ballBallSound = 0;
    private Turn turn = new Turn();
    private Frame frame = new PoolFrame("player1","player2");
    private float SNOOKER_BALL_D = 0.06f;
    private long lastFrameTime_ms;
    
    public FooBillardRenderer(Context context) {
        this.context = context;
    }

    // ES 1.1 or 2.0?
    void setGLVersion( int glVersion ) {
        // Has to be set before the surface callbacks run; 2 makes them ignore the GL10 handle and
        // use GLES20 calls.
        this.glVersion = glVersion;
    }
    
    // this will be called when a new surface has been created. It will be called first when
    // the Activity will be (re)loaded.
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // With ES 2.0 the GL10 handle is dropped; this callback only logs which path is taken.
        if( glVersion == 2 )
            // no GL10, use GL20 in that case
            gl = null;
       
        if( gl == null )
            FBLog.e("GL10", "no GL10 present at surface creation - switching to GL20");
        else
            FBLog.e("GL10", "GL10 != null");
    }

    
    // this will be called after a new surface has been created, or when the resolution
    // will be changed.
    public void onSurfaceChanged(GL10 gl, int w, int h) {

        if( glVersion == 2 )
            // no GL10, use GL20 in that case
            gl = null;

        if( gl == null )
            FBLog.e("GL10", "no GL10 present at surface creation - switching to GL20");
        else
            FBLog.e("GL10", "GL10 != null");
        
        xres = w;
        yres = h;

        if( gl != null ) {
            gl.glViewport( 0, 0, w, h);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        } else {
            GLES20.glViewport(0,0,w,h);
            GLES20.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GLES20.GL_NICEST);
        }
        
        // The first two argument pairs of FBView are ±0.017 times sqratio and ±0.017 divided by
        // it, so their ratio equals w/h; for 800x480, sqratio ≈ 1.291 gives ±0.0220 and ±0.0132.
        float sqratio = FloatMath.sqrt( ((float)w)/((float)h) );
        
        //
        // if not yet initialized, create stuff, else resize
        // 
        if( main == null ) {
            
            // create FBMain, this will create a default camera and a virtual world
            main = new FBMain( w, h, context, gl );

            // add the FooBillard game object
            main.addChild("game",new FBGame() );
            
            // add a view at 0,0 with size w,h, which is using the camera of the main object
            main.addChild("view0", new FBView( -0.017f*sqratio,0.017f*sqratio,
                                               -0.017f/sqratio,0.017f/sqratio,
                                               0.07f,10, w, h, 0 ,0, main.getObjByName("camera") ) );

        } else {
            // The existing scene is kept; only its size and the "view0" view are replaced so the
            // new aspect ratio takes effect.
            main.setSize( w, h );
            main.removeChild( "view0" );
            main.addChild( "view0", new FBView( -0.017f*sqratio,0.017f*sqratio,
                                               -0.017f/sqratio,0.017f/sqratio,
                                               0.07f,10, w, h, 0 ,0, main.getObjByName("camera") ) );
        }
    }


    public void onDrawFrame(GL10 gl) {
        
        // Frames arriving before the first onSurfaceChanged draw nothing.
        if( main != null ) {
            main.update();
            main.render();
        }
        
    }

    
    public void setColor(float r, float g, float b) {
        _red = r;
        _green = g;
        _blue = b;
    }

    
    public void rotate( float azim, float elev, float roll ) {
        // rotate the viewpoint of the game
        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            if( game != null ) {
                game.rotateViewer(azim,elev,roll);
            }
        }

    }
    
    public void fire( ) {

        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            if( game != null ) {
                game.fire();
            }
        }

    }
    
    public void menu( ) {

        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            if( game != null ) {
                // Toggles the BallHUD overlay under the game, if there is one.
                BallHUD ballHUD = (BallHUD)game.getObjByName("BallHUD");
                if( ballHUD != null )
                    ballHUD.toggleEnable();
            }
        }

    }
    
    public void move( float x, float y, float dx, float dy ) {
        
        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            if( game != null ) {
                BallHUD ballHUD = (BallHUD)game.getObjByName("BallHUD");
                // A drag rotates the viewer only when there is no BallHUD or the HUD does not take
                // the press at this point; game.press runs in both cases.
                if( ballHUD == null || !ballHUD.press( x, y ) ) {
                    
                    // Distances are scaled by sqrt(1000/xres), which is 1 at 1000 pixels wide,
                    // then by 0.046, cubed with sign kept, and clamped to ±20, so small drags
                    // shrink and large ones grow. Example at xres 1000: 10 px gives 0.46 cubed ≈
                    // 0.097, 50 px gives 2.3 cubed ≈ 12.2, 60 px gives about 21, clamped to 20.
                    dx *= FloatMath.sqrt( 1000.0f/xres );
                    dy *= FloatMath.sqrt( 1000.0f/xres );

                    dx *= 0.046f;
                    dy *= 0.046f;
                    dx = dx*0+dx*dx*dx;
                    dy = dy*0+dy*dy*dy;
                    if( dx>20 ) dx = 20;
                    if( dy>20 ) dy = 20;
                    if( dx < -20 ) dx = -20;
                    if( dy < -20 ) dy = -20;
                    rotate( dx, dy, 0 );
                    
                }

                game.press( x, y );
                
            }
        }

    }
    
    public void back( ) {

        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            if( game != null ) {
                game.back();
            }
        }

    }
    
    public void english( float dx, float dy ) {

        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            if( game != null ) {
                BallHUD ballHUD = (BallHUD)game.getObjByName("BallHUD");
                // Drag pixels become cue offsets at 0.01 per pixel, with dy negated since touch y
                // grows downward.
                if( ballHUD != null )
                    ballHUD.setCueOffsetRel( dx*0.01f, -dy*0.01f );
            }
        }        

    }


    public void zoom( float delta ) {

        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            if( game != null ) {
                // Negative deltas come from pinching out and the up keys, positive ones from
                // pinching in and the down keys.
                game.zoomViewer( delta  );
            }
        }    

    }
    
    public void click( float x, float y) {

        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            FBLog.e("click","xy="+x+","+y+"  res="+xres+","+yres);
            if( game != null ) {
                game.click( x, y  );
            }
        }
    }

        
    public void press( float x, float y) {

        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            FBLog.e("press","xy="+x+","+y+"  res="+xres+","+yres);
            if( game != null ) {
                game.press( x, y  );
            }
        }
    }
   
    
    public void release( float x, float y) {

        if( main != null ) {
            FBGame game = (FBGame)main.getObjByName("game");
            FBLog.e("press","xy="+x+","+y+"  res="+xres+","+yres);
            if( game != null ) {
                game.release( x, y  );
            }
        }
    }
   
    
}
