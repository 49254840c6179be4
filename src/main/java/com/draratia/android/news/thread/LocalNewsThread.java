/*
 * Requests local news for a city with an offset and count, and reports through the inherited
 * handler. Success carries the response body and the raw city; any other outcome sends
 * WHAT_OTHER_ERROR with no data.
 */
package com.draratia.android.news.thread;

import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LocalNewsThread extends AbstractThread {
  private static final String URL = "http://api.newsapp.example/news/1/local?city=%s&offset=%d&count=%d";
  private String mUrl;
  private String mCity;
  public LocalNewsThread(ThreadHandler handler,String city,int offset, int count){
    super(handler);
    // The array is passed as the varargs of String.format. Only the city slot is swapped for its
    // encoded form, so the format still sees city, offset and count in that order.
    Object params[] = {city,offset,count};
    try {
      params[0] = URLEncoder.encode(city, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    // The plain parameter is stored, so the bundle gets the name as given rather than the encoded
    // one.
    mCity = city;
    mUrl = String.format(URL, params);
  }
  
  @Override
  public void run() {
    super.setUrl(mUrl);
    try {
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

  @Override
  protected Message getMessageByContent(String data) {
    Bundle bundle = new Bundle();
    bundle.putString("handler_data", data);
    bundle.putString("handler_city", mCity);
    bundle.putString("handler_channel", "");
    Message message = new Message();
    message.setData(bundle);
    return message;
  }
}
