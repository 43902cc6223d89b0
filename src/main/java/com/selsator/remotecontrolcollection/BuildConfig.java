package com.selsator.remotecontrolcollection;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static boolean DEBUG = Boolean.parseBoolean(null);
}
