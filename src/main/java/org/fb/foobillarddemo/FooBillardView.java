/*
 * Turns touch and key input on a GLSurfaceView into calls on a FooBillardRenderer and shows a
 * timed ad banner. One finger rotates the view by dragging, reports press and release, and yields
 * a click when the touch is short and nearly still; a second finger placed more than 10 pixels
 * away switches to pinch zoom. Each touch also runs the banner timer, so the banner changes only
 * while the screen is being touched. MySetRenderer must be called before any input arrives, since
 * every handler uses the renderer.
 */
package org.fb.foobillarddemo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appbrain.AppBrainBanner;

//
//example view class for a very basic FooBillard OpenGL ES application.
//
public class FooBillardView extends GLSurfaceView implements GlobalFinals {

    
    public static final int NONE    = 0;
    public static final int ROTATE  = 1;
    public static final int ZOOM    = 2;
    public static final int ENGLISH = 2;
    
    private int              adCounter = 0;
    /**
     * Whole-second time of the last banner request; 0 until the first touch.
     */
    private long            adTimer = 0;
    private AppBrainBanner banner = null;
    
    private FooBillardRenderer _renderer;

    /**
     * xold/yold hold the last handled position, xdown/ydown the DOWN position, and xmin to ymax
     * the box the pointer has covered since DOWN, used for click detection.
     */
    private float          xold, yold;
    private float          xdown,ydown;
    private double         lastUpTime;
    private double         lastUpTime2;
    private double         lastDownTime;
    private double         lastDownTime2;
    private double         lastMoveTime;
    private double         lastZoomTime;
    private float          xmin,xmax,ymin,ymax;
    /**
     * Finger distance at the previous zoom step, so each MOVE zooms only by the change.
     */
    private float          actDist;
    
    /**
     * Set by the first MOVE after DOWN; until then a move only records its position.
     */
    private boolean     motionAfterDown = false;
    private int         actMode = NONE;
    
    public FooBillardView(Context context) {
        super(context);
    }

    
    /**
     * The GL version reaches the renderer before setRenderer, so it is known when the surface
     * callbacks start.
     */
    public void MySetRenderer( FooBillardRenderer r, int glVersion ) {

        _renderer = r;
        _renderer.setGLVersion(glVersion);
        setRenderer(_renderer);
        
    }

    private void checkAd() {
        
        // The first call starts the timer without showing a banner.
        if( adTimer==0 ) {
            adTimer = (long)FBUtils.time_s();    
        }
        
        long adT = (long)FBUtils.time_s();
        // More than 60 s after the last request a new banner goes up and the timer restarts; once
        // more than 20 s have passed it is removed. Example: a touch at 25 s removes it, and the
        // next touch after 60 s shows a fresh one. Right after a request the gap is 0, so the
        // removal check does not undo it.
        if( adT-adTimer > 60 ) {
            adTimer = adT;
            FBLog.i("requestAd","requesting new ad");
            addBanner( (ViewGroup)getRootView() );
        }
        if( adT-adTimer > 20 ) {
            removeBanner( (ViewGroup)getRootView() );
        }
        
    }

    public void removeBanner( ViewGroup parent ) {

        if( banner != null ) {
            parent.removeView( banner );
            banner = null;
        }
        
    }

    public void addBanner( ViewGroup parent ) {

        // Any existing banner is removed first, so each call adds a new one, 320 pixels wide,
        // centred at the top of the root view.
        removeBanner(parent);
        
        if( banner == null ) {
            
            banner = new AppBrainBanner( getContext() );

            FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(
                    320, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
                    | Gravity.TOP);

            parent.addView(banner, adsParams);
            
        }

        banner.requestAd();

    }
    
    
    private float getDist( MotionEvent event ) {
        
        // With fewer than two pointers 0.1 is returned, which stays below the 10-pixel zoom
        // threshold.
        if( event.getPointerCount()<2 )
            return 0.1f;
        else
        {
            return FloatMath.sqrt(
                    (event.getX(0) - event.getX(1))*
                    (event.getX(0) - event.getX(1)) +
                    (event.getY(0) - event.getY(1))*
                    (event.getY(0) - event.getY(1))
            );
        }
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        checkAd();
        
        // With moveThreshTime at 0 the time test in MOVE does not fire, leaving only the
        // first-move rule.
        final int clickThreshPix = 15;
        final float clickThreshTime = 1;
        final float moveThreshTime = 0;
        boolean handled = true;
        
        switch( event.getAction() ) {
            // Pointer index 1 going up records lastUpTime2, then ends the gesture like the other
            // up actions.
            case MotionEvent.ACTION_POINTER_2_UP:
                lastUpTime2 = FBUtils.time_s();
                // fall through
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                lastUpTime = FBUtils.time_s();
                FBLog.i("FooBillardView","ACTION_UP");

                float x = event.getX();
                float y = event.getY();
                double t = FBUtils.time_s();
                
                // A click is reported at the DOWN position only if no second finger came down
                // after the first, the touch lasted under 1 s and the covered box stays under 15
                // pixels both ways; release follows in every case at the up position.
                if( lastDownTime >= lastDownTime2 &&
                    t-lastDownTime < clickThreshTime &&
                    xmax-xmin < clickThreshPix &&
                    ymax-ymin < clickThreshPix ) {
                
                    _renderer.click( xdown, ydown );
                
                }

                actMode = NONE;
                xold = x;
                yold = y;
                actDist = getDist( event );

                _renderer.release( xold, yold );
                
                break;


            case MotionEvent.ACTION_POINTER_2_DOWN:
                
                FBLog.i("FooBillardView","ACTION_POINTER_2_DOWN");
                actDist = getDist( event );
                // Zoom starts only when the fingers are more than 10 pixels apart; otherwise the
                // mode stays as DOWN set it.
                if( actDist > 10 )
                    actMode = ZOOM;
                
                lastDownTime2 = FBUtils.time_s();
                
                break;
                
            

            case MotionEvent.ACTION_DOWN:
                // A new touch starts in rotate mode and resets the click box to the DOWN point.
                actMode = ROTATE;
                lastDownTime = FBUtils.time_s();
                FBLog.i("FooBillardView","getPointerCount = "+event.getPointerCount());

                xdown  = event.getX();
                ydown  = event.getY();
                xold = xdown;
                yold = ydown;
                
                xmin = xold;
                ymin = yold;
                xmax = xold;
                ymax = yold;
                
                _renderer.press( xold, yold );
                
                motionAfterDown = false;
                break;
                
            
            case MotionEvent.ACTION_MOVE:
                if( FBUtils.time_s() - lastDownTime < moveThreshTime || !motionAfterDown ) {
                    // first move after touch down only records the position
                    motionAfterDown = true;
                    xold = event.getX();
                    yold = event.getY();
                } else {
                    
                    if( actMode == ZOOM ) {
                        
                        float newDist = getDist( event );
                        
                        FBLog.e("FooBillardView","moving");
                        
                        lastZoomTime = FBUtils.time_s();
                        // Spreading fingers from 200 to 250 pixels gives 0.003*(200-250) = -0.15,
                        // the same sign as zoom(-0.1) from the up key.
                        _renderer.zoom( 0.003f*(actDist-newDist) );
                    }
                    
                    if( actMode == ROTATE ) {

                        float dx = event.getX() - xold;
                        float dy = event.getY() - yold;
                        FBLog.e("FooBillardView","rotating "+dx+" "+dy+" "+event.getX()+" "+event.getY()+" ");
                        lastMoveTime = FBUtils.time_s();
                        _renderer.move( event.getX(), event.getY(), dx, dy );
                    }
                    
                    xold = event.getX();
                    yold = event.getY();
                    
                    // The click box grows only on handled moves, not on the first move that only
                    // records.
                    if( xold>xmax ) xmax = xold;
                    if( yold>ymax ) ymax = yold;
                    if( xold<xmin ) xmin = xold;
                    if( yold<ymin ) ymin = yold;

                    actDist = getDist( event );
                    
                }    
                break;
            
            default:
                // Other actions, such as a third finger, go to the superclass.
                return super.onTouchEvent(event);
        }

        return handled;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // BACK is consumed here, so the activity's own BACK handling does not run.
                _renderer.back();
                return true;
            
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_F:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SEARCH:
                _renderer.fire();
                return true;
                
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_E:
                _renderer.zoom( -0.1f );

                return true;
            
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_D:
                _renderer.zoom( 0.1f );
                return true;
                
            default:
                return super.onKeyDown(keyCode,event);
        }

    }

}
