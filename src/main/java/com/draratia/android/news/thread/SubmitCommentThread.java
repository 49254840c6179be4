/*
 * Posts one comment record to a post's comments endpoint. The constructor fixes the URL from the
 * id, and run turns each field of the item into a form pair and sends them with executePost. Only
 * an exception, including one raised while formatting the date, produces a message, and that
 * message is WHAT_OTHER_ERROR.
 */
package com.draratia.android.news.thread;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.data.SubmitWeiboItem;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SubmitCommentThread extends AbstractThread {

  private String mUrl;
  /**
   * The id follows a literal d, so id 42 gives .../news/d42/comments/add/.
   */
  private final String URL = "http://www.newsapp.example/news/d%s/comments/add/";
  private SubmitWeiboItem mItem;

  public SubmitCommentThread(ThreadHandler handler, long id, SubmitWeiboItem item) {
    super(handler);
    mUrl = String.format(URL, "" + id);
    mItem = item;
  }

  @Override
  public void run() {
    try {
      super.setUrl(mUrl);
      // Concatenating with "" turns numeric and boolean fields into text. The pair names are the
      // form keys that are sent.
      List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
      params.add(new BasicNameValuePair("weibo_id", "" + mItem.weiboId));
      params.add(new BasicNameValuePair("comment_id", "" + mItem.commentId));
      params.add(new BasicNameValuePair("user_name", "" + mItem.userName));
      params.add(new BasicNameValuePair("user_profile_image_url", ""
          + mItem.userProfileImageUrl));
      params.add(new BasicNameValuePair("user_verified", "" + mItem.userVerified));
      params.add(new BasicNameValuePair("user_followers_count", ""
          + mItem.userFollowersCount));
      params.add(new BasicNameValuePair("user_id", "" + mItem.userId));
      params.add(new BasicNameValuePair("text", "" + mItem.text));
      // A new formatter is built on each run, so no formatter instance is shared between threads.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      params.add(new BasicNameValuePair("created_at", "" + sdf.format(mItem.createAt)));
      params.add(new BasicNameValuePair("source", "" + mItem.source));
      executePost(params);
    } catch (Exception e) {
      handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
    }
  }
}
