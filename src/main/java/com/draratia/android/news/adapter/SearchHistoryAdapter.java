/*
 * Lists search history entries followed by one "clear record" row. setItemList copies the entries
 * and sets mCount, and getCount adds the extra row only when at least one entry exists. getView
 * draws position mCount as a centred clear label with the date hidden. It inflates a fresh row on
 * every call and ignores the recycled view. setItemList does not notify, so the caller must
 * redraw.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.news.R;
import com.draratia.android.news.data.HistoryItemInfo;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter {
  /**
   * Number of real entries, set together with mItemList in setItemList and never including the
   * clear row.
   */
  private int mCount;
  private ArrayList<HistoryItemInfo> mItemList;
  private final Context mContext;
  public SearchHistoryAdapter(Context context) {
    this.mCount = 0;
    this.mItemList = new ArrayList<HistoryItemInfo>();
    this.mContext = context;
  }

  @Override
  public int getCount() {
    // With 3 entries there are 4 rows and position 3 is the clear row; with none the list is empty
    // and the clear row is not shown.
    return mCount > 0 ? mCount+1 : mCount;
  }

  @Override
  public Object getItem(int position) {
    // The clear row position gives null.
    return position < mCount ? mItemList.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0.
    return 0;
  }

  @Override
  public View getView(int position, View originView, ViewGroup parent) {
    View view = LayoutInflater.from(mContext).inflate(R.layout.history_row, null);
    if (position == mCount) {
      TextView contentView = (TextView)view.findViewById(R.id.record_content_textview);
      contentView.setText(R.string.clear_record);
      contentView.setGravity(Gravity.CENTER_HORIZONTAL);
      contentView.setTextSize(20);
      // Adds 5dp, converted to pixels, above and below the clear label.
      contentView.setPadding(0, (int)UIUtils.dip2Px(mContext, 5), 0, (int)UIUtils.dip2Px(mContext, 5));
      TextView dateView = (TextView)view.findViewById(R.id.record_date_textview);
      dateView.setVisibility(View.GONE);
    } else {
      TextView contentView = (TextView)view.findViewById(R.id.record_content_textview);
      contentView.setGravity(Gravity.NO_GRAVITY);
      contentView.setTextSize(17);
      contentView.setPadding(0, 0, 0, 0);
      contentView.setText(mItemList.get(position).content);
      TextView dateView = (TextView)view.findViewById(R.id.record_date_textview);
      String date_time = mItemList.get(position).datetime;
      dateView.setText(StringUtils.getShortDateTime(date_time));
      dateView.setVisibility(View.VISIBLE);
    }
    return view;
  }
  
  public int getMcount() {
    return mCount;
  }
  
  public void setItemList(ArrayList<HistoryItemInfo> list) {
    // Copies the entries one by one into the adapter's own list and sets mCount to match.
    mCount = list.size();
    mItemList.clear();
    for (int i=0; i<mCount; i++) {
      mItemList.add(list.get(i));
    }    
  }

}
