package com.draratia.android.news.data;

import java.util.Date;

/**
 * Plain holder with weibo, user and comment ids, user details, text, source and a Date creation
 * time.
 */
public class SubmitWeiboItem {
  public long weiboId;
  public String userProfileImageUrl;
  public String userName;
  public Date createAt;
  public int userFollowersCount;
  public String text;
  public long userId;
  public long commentId;
  public String source;
  public String userVerified;
}
