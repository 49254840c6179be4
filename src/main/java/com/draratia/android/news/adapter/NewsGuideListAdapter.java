/*
 * Backs a list view of news items. setListItem copies a supplied list into the adapter's own list
 * and redraws. getView fills a recycled or newly inflated row with the title, a cut date, a
 * shortened digest and a read marker. refreshReadStatus reloads each item's read flag from
 * NewsDBManager and redraws, and getItemList returns the ids in display order.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.news.R;
import com.draratia.android.news.data.NewsItem;
import com.draratia.android.news.db.NewsDBManager;

import java.util.ArrayList;
import java.util.List;

public class NewsGuideListAdapter extends BaseAdapter {
  private final Context mContext;
  private List<NewsItem> mList;
  /**
   * Fixed at construction; when true, every row shows the star marker and a black title whatever
   * its read state.
   */
  private boolean mIsFavorite;
  
  public NewsGuideListAdapter(Context context, boolean isFavorite) {
    mContext = context;
    mList = new ArrayList<NewsItem>();
    mIsFavorite = isFavorite;
  }
  
  @Override
  public int getCount() {
    return mList.size();
  }

  @Override
  public Object getItem(int position) {
    if (position < 0 || position >= mList.size()) {
      return null;
    } else {
      return mList.get(position);
    }
  }

  @Override
  public long getItemId(int position) {
    if (position < 0 || position >= mList.size()) {
      return -1;
    } else {
      // Positions outside the list get -1 instead of throwing.
      return mList.get(position).id;
    }
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    if (v == null) {
      LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = vi.inflate(R.layout.news_discount_lists_item, null);
    }
    // Positions outside the list return the view untouched, so a recycled row keeps its old
    // content.
    if(position < mList.size() && position >= 0){
        NewsItem item = mList.get(position);
        TextView titleTextView = (TextView)v.findViewById(R.id.favourite_item_price_textview);
        TextView digestTextView = (TextView)v.findViewById(R.id.digest_up);
        TextView dateTextview = (TextView)v.findViewById(R.id.date);
        // A null title, like a null date or digest below, leaves whatever text the recycled row
        // already held.
        if (item.title != null) {
          titleTextView.setText(item.title);
        }
        
        if (item.datetime != null) {
          int end = item.datetime.indexOf(" ");
          if (end != -1) {
            // For a "yyyy-MM-dd HH:mm" string the space is at 10, so substring(5, 10) shows the
            // "MM-dd" part; a space at index 5 or earlier sets no date.
            if (end > 5) {
              dateTextview.setText(item.datetime.substring(5, end));
            }
          }
        }
        
        if (item.digest != null) {
          // Without its spaces, a digest over 36 characters is cut, spaces kept, to 33 plus "...".
          String digest = item.digest.replaceAll(" ", "");
          if (digest.length() > 36) {
            // Over 36 characters without spaces means the original has at least 37, so
            // substring(0, 33) cannot run past the end.
            digestTextView.setText(item.digest.substring(0, 33) + "...");
          }else{
            digestTextView.setText(item.digest );
          }
          
        }
        ImageView read = (ImageView)v.findViewById(R.id.bullet_blue);
        
        int sign = item.isRead;
        // 0 means unread: blue bullet and dark title; any other value greys the title.
        if(sign == 0){
          read.setImageResource(R.drawable.bullet_blue);
          titleTextView.setTextColor(0xff003860);
          digestTextView.setTextColor(0xff999999);
        }else{
          read.setImageResource(R.drawable.unbullet_blue);
          titleTextView.setTextColor(0xff999999);
          digestTextView.setTextColor(0xff999999);
        }
        // Looks up the same view as read, so in favorite mode the star replaces the read marker,
        // and the black title overrides the read colour.
        ImageView bullet = (ImageView)v.findViewById(R.id.bullet_blue);
        if(mIsFavorite){
            bullet.setImageResource(R.drawable.bullet_star);
        }
        if(mIsFavorite){
          titleTextView.setTextColor(0xff000000);
        }
    }
    return v;
  }

  public void setListItem(List<NewsItem> lists) {
    if (lists != null) {
      // A null list is ignored and the current items stay; otherwise the caller's list is copied,
      // so later changes to it show only after another call.
      mList.clear();
      mList.addAll(lists);
      notifyDataSetChanged();
    }
  }
  
  public void refreshReadStatus() {
    // Runs one getIsRead lookup per item and overwrites isRead in place before a single redraw.
    NewsDBManager dbm = new NewsDBManager(mContext.getApplicationContext());
    for(NewsItem item : mList){
      item.isRead = dbm.getIsRead(item.id);
    }
    notifyDataSetChanged();
  }
  
  public long[] getItemList(){
    long[] idLists = new long[mList.size()];
    for(int i = 0; i<mList.size(); i++){
      idLists[i] = mList.get(i).id;
    }
    return idLists;
  }
}
