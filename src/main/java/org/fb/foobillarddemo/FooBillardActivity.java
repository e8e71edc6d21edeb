/*
 * Sets up a full-screen activity whose only content is a FooBillardView inside a LinearLayout,
 * choosing an OpenGL ES 2.0 renderer when the device reports support and ES 1.x otherwise. Key
 * presses reach the view before the activity.
 */
package org.fb.foobillarddemo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.appbrain.AppBrain;

//  
// example activity for a very basic FooBillard OpenGL ES application.
//  

public class FooBillardActivity extends Activity implements GlobalFinals {

    private FooBillardView _view;
    private LinearLayout   _viewGroup;
    private PowerManager.WakeLock wl;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
                
        // initialize AppBrain SDK:
        AppBrain.init(this);

 
        // Window features must be requested before setContentView adds content, which happens
        // further down.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN );
        
        _viewGroup = new LinearLayout(this);
        _view = new FooBillardView(this);
        
        // setEGLContextClientVersion has to come before MySetRenderer, because that calls
        // setRenderer and GLSurfaceView accepts the client version only before a renderer is set.
        if( detectOpenGLES20() )
        {
            _view.setEGLContextClientVersion(2);
            _view.MySetRenderer(new FooBillardRenderer(this),2);
        }
        else
        {
            _view.MySetRenderer(new FooBillardRenderer(this),1);
        }

        
        setContentView(_viewGroup);
        _viewGroup.addView(_view);
        
        // Keeps the screen on while this window is visible.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    }

    
    private boolean detectOpenGLES20()
    {
        ActivityManager  am =
            (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();

        // reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 means 2.0;
        // builds whose fingerprint starts with "generic" are also treated as 2.0-capable.
        return (info.reqGlEsVersion >= 0x20000)
            || (Build.FINGERPRINT.startsWith("generic"));
    }
    
    


    // let the view handle key presses first
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When the view consumes a key, such as BACK, the activity's default handling is skipped.
        if (_view.onKeyDown(keyCode,event)) { return true; }
        return super.onKeyDown(keyCode,event);

    }

}
