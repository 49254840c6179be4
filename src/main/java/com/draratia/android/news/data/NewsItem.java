package com.draratia.android.news.data;

/**
 * One news entry as public fields; NewsGuideListAdapter reads isRead, 0 meaning unread, and
 * refreshes it from NewsDBManager.
 */
public class NewsItem {
  public long id;
  public String title;
  public String datetime;
  public String digest;
  public String source;
  public String body;
  public String channel;
  public String siteUrl;
  public String oriUrl;
  public int commentsNumber;
  public int isRead = 0;
  public int isFavorite;
  public String community_id;
  public String community_name;
  /**
   * Prints only datetime, digest, id, source and title, under the label NewsListItem.
   */
  @Override
  public String toString() {
    return "NewsListItem [datetime=" + datetime + ", digest=" + digest + ", id=" + id
      + ", source=" + source + ", title=" + title + "]";
  }
  
}
