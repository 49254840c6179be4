package com.draratia.android.news.data;

/**
 * One history entry: its text and the datetime string passed to StringUtils.getShortDateTime.
 */
public class HistoryItemInfo {
  public String content;
  public String datetime;
}
