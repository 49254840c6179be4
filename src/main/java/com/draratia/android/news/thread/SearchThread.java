/*
 * Runs a search query and reports the outcome through the inherited handler. The URL is chosen in
 * run, not in the constructor: the search type and the isLocal flag pick one of three templates,
 * and the query and city are URL-encoded there. An encoding failure therefore lands in the same
 * catch as network errors and sends WHAT_OTHER_ERROR.
 */
package com.draratia.android.news.thread;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.News;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

import java.net.URLEncoder;

public class SearchThread extends AbstractThread {
  private final int mSearchType;
  private final String mCity;
  private final String mQuery;
  private final int mOffset;
  private static final String LOCAL_SEARCH_URL = "http://api.newsapp.example/news/1/search?city=%s&q=%s&offset=%d&count=%d";
  private static final String NEWS_SEARCH_URL = "http://api.newsapp.example/news/1/search?q=%s&offset=%d&count=%d";
  private static final String DIARY_SEARCH_URL = "http://api.newsapp.example/diary/1/search?city=%s&q=%s&offset=%d&count=%d";
  private boolean mIsLocal;
  private final int mCount;

  public SearchThread(ThreadHandler handler, String city, String query, int offset, int count, int type,
      boolean isLocal) {
    super(handler);
    mIsLocal = isLocal;
    mSearchType = type;
    mCity = city;
    mQuery = query;
    mOffset = offset;
    mCount = count;
  }

  @Override
  public void run() {
    try {
      String url = "";
      String query = URLEncoder.encode(mQuery, "UTF-8");
      // A news search with isLocal false omits the city. With isLocal true, the city, query,
      // offset and count fill the local template; for example, offset 0 and count 20 end the URL
      // with &offset=0&count=20.
      switch (mSearchType) {
        case News.NEWS_SEARCH: // 新闻搜索
          if(!mIsLocal){
            url = String.format(NEWS_SEARCH_URL, query, mOffset, mCount);
          }else{
            url = String.format(LOCAL_SEARCH_URL, URLEncoder.encode(mCity, "UTF-8"), query, mOffset, mCount);
          }
          break;
        // A diary search always includes the city and ignores isLocal.
        case News.DIARY_SEARCH: // 日记搜索
          url = String.format(DIARY_SEARCH_URL, URLEncoder.encode(mCity, "UTF-8"), query, mOffset, mCount);
          break;
        default:
          break;
      }
      super.setUrl(url);
      String data = executeGet();
      if (successMessage(data)) {
        handler.sendMessage(getMessageByContent(data));
      } else {
        handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
      }
    } catch (Exception e) {
      handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
    }
  }
}
