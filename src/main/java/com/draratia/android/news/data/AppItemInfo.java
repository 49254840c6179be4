package com.draratia.android.news.data;

/**
 * Plain holder for an app entry: names, market, package, url, version, icon bytes and intro.
 */
public class AppItemInfo {
  public String name;
  public String market;
  public String packName;
  public String url;
  public String lastVersion;
  public String verboseName; 
  public byte[] icon;
  public String intro;
}
