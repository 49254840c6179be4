package com.draratia.android.common;

import android.content.Context;

/**
 * Supplies app-wide version, name, logging and the Android Context to the shared feedback code.
 */
public interface AppContext {

  String getVersion();

  String getAppName();

  void log(String logTag, String logContent);
  
  Context getContext();

  /**
   * @return return the appname of string type
   */
  String getStringAppName();

}
