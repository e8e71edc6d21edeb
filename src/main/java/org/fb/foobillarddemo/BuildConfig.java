package org.fb.foobillarddemo;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
