package com.draratia.android.news.data;

/**
 * Plain holder for one diary entry: ids and urls, title, author, area, addresses, communities,
 * prices, text content, tags, and counters and flags kept as ints.
 */
public class DiaryItemInfo {
  public long id;
  public String url;
  public String title;
  public String author;
  public int area;
  public String addresses;
  public String communities;
  public int totalPrice;
  public int unitPrint;
  public String date;
  public String images;
  public String body;
  public String siteUrl;
  public int dig;
  public int favorite;
  public String tags;
  public int star;
  public String digest;
  public int unread;
}
