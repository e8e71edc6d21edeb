// Stand-in for the AppBrain ad SDK (not available here): only the members the game calls.
// It shows no real ads and pays or unlocks nothing.
package com.appbrain;

import android.content.Context;

import com.appbrain.a.de_2;

public final class AppBrain {
    private static final AdService ads = new AdService();

    private AppBrain() {
    }

    /** Starts the SDK once per process. */
    public static void init(Context context) {
        de_2.init(context);
    }

    public static AdService getAds() {
        return ads;
    }

    public static final class AdService {
        /** Would show a full-screen ad once the SDK is started; here it shows none. */
        public boolean showInterstitial(Context context) {
            return de_2.isInitialized();
        }
    }
}
