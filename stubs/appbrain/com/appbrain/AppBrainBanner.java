// Stand-in for the AppBrain SDK's banner view (not available here): a plain text view that
// shows a placeholder line when an ad is requested.
package com.appbrain;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AppBrainBanner extends TextView {

    public AppBrainBanner(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
    }

    public void requestAd() {
        setText("advertisement");
    }
}
