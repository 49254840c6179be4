/*
 * Methods a host activity exposes: app identity, sdcard folder, package, and a readable, settable
 * usage count and shortcut sign.
 */
package com.draratia.android.common;

import android.app.Activity;

public interface MainContext {
  Activity getActivity();

  String getAppSdcardFolder();

  String getAppName();

  String getVersionName();

  String getPackage();

  String getStringAppName();

  int getUsedTimes();

  int getShortcutSign();

  void setUsedTimes(int usedTimes);

  void setShortcutSign(int sign);
}
