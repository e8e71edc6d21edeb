package org.fb.foobillard;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
