package com.appbrain.a;

import android.content.Context;

/**
 * Runs the deferred task for the given context and clears the pending flag afterwards.
 */

final class ContextRunnable implements Runnable {
  final Context context;

  ContextRunnable(Context context) {
      this.context = context;
    }

  @Override
  public final void run() {
    try {
      de_2.access$2000(context);
    } finally {
      de_2.c.set(false);
    }
  }
}
