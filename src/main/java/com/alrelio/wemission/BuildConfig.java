package com.alrelio.wemission;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
