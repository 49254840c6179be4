package com.draratia.android.news.data;

/**
 * Plain holder for a full news article: text and urls, three picture urls, counters, flags kept as
 * ints such as isDug, isBuried and isFavorite, and two origin ids.
 */
public class NewsItemInfo {
  public int bury;
  public String siteUrl;
  public String url;
  public String title;
  public String body;
  public String datetime;
  public String source;
  public String launcherkey;
  public int commentsNumber;
  public String digest;
  public int isDug;
  public int dig;
  public int isRead;
  public String bmiddlePic;
  public String thumbnailPic;
  public String originPic;
  public String hotTime;
  public int isFavorite;
  public int isLocalFavorite;
  public int isBuried;
  public long originId;
  public long originalWeiboId;
}
