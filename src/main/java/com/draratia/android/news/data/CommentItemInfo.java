package com.draratia.android.news.data;

/**
 * Plain holder for one comment: ids, creation time, text, user name, picture url and verified
 * flag.
 */
public class CommentItemInfo {
  public long id;
  public long uId;
  public long createAt;
  public String text;
  public String userProfileImageUrl;
  public String userName;
  public long targetId;
  public long weiboId;
  public int userVerified;
}
