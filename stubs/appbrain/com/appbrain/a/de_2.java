// Stand-in for the AppBrain SDK's internal start-up class (not available here): the members that
// ContextRunnable calls, and the start that AppBrain.init hands on to it.
package com.appbrain.a;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public final class de_2 {
    /** Set while a start is pending; ContextRunnable clears it. */
    static final AtomicBoolean c = new AtomicBoolean(false);
    private static volatile boolean initialized = false;

    private de_2() {
    }

    public static void init(Context context) {
        if (c.compareAndSet(false, true))
            new ContextRunnable(context.getApplicationContext()).run();
    }

    static void access$2000(Context context) {
        initialized = context != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
