/*
 * Shows search results with an optional trailing "load more" row. Callers add rows with addItem
 * and switch the footer and its text with setShowMore and setLoading. None of these call
 * notifyDataSetChanged, so the caller must. Each row uses one layout that holds both an article
 * part and a more part, and getView shows one of them by position.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.R;

import java.util.ArrayList;

public class NewsResultAdapter extends BaseAdapter {

  /**
   * Picks the footer text: the loading string while true, the click-to-load string otherwise.
   */
  private boolean mLoading = false;
  private final ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();
  private boolean showMore = true;
  private final Context context;

  public NewsResultAdapter(Context mContext) {
    this.context = mContext;
  }

  public void addItem(SearchResultItem item) {
    items.add(item);
  }

  public void setShowMore(boolean show) {
    showMore = show;
  }
  
  public boolean showMore() {
    return showMore;
  }

  @Override
  public int getCount() {
    int count = items.size();
    // With 10 items and showMore set there are 11 rows, and position 10 is the footer; with no
    // items there is no footer even when showMore is set.
    if (showMore && count > 0) {
      count++;
    }
    return count;
  }

  /**
   * Number of real results, without the footer row.
   */
  public int getItemCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return position < items.size() && position >= 0 ? items.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    SearchResultItem item = (SearchResultItem) getItem(position);
    // The footer and out-of-range positions get -1.
    return item != null ? item.id : -1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.news_result_row, null);
    }
    View search_article_row = convertView.findViewById(R.id.result_article_row);
    View search_more_row = convertView.findViewById(R.id.result_more_row);

    if (position < items.size() && items.size() > 0) {
      // Both parts are set on every call because a recycled row may last have been drawn as the
      // footer.
      search_article_row.setVisibility(View.VISIBLE);
      search_more_row.setVisibility(View.GONE);
      TextView titleTextView = (TextView) convertView.findViewById(R.id.result_title);
      titleTextView.setText(items.get(position).title);
      TextView datetimeView = (TextView) convertView.findViewById(R.id.result_date);
      // Keeps the text before the first space, then getShortDateTime below cuts it; a null datetime
      // throws here.
      datetimeView.setText(items.get(position).datetime.split(" ")[0]);
      TextView digestView = (TextView) convertView.findViewById(R.id.result_digest);
      digestView.setText(items.get(position).digest);
      // Same view as datetimeView, so the text set just above is read back and replaced by the
      // result of StringUtils.getShortDateTime.
      TextView result_date = (TextView)convertView.findViewById(R.id.result_date);
      String date_time = result_date.getText().toString();
      result_date.setText(StringUtils.getShortDateTime(date_time));
    } else if (position == items.size() && showMore) {
      search_article_row.setVisibility(View.GONE);
      search_more_row.setVisibility(View.VISIBLE);
      TextView load = (TextView) convertView.findViewById(R.id.load_more_text);
      // Read at draw time, so a setLoading change shows only after the list redraws.
      load.setText(context.getString(mLoading ? R.string.loading_more : R.string.click_to_load_more));
    }
    return convertView;
  }

  public void setLoading(boolean loading) {
    mLoading = loading;
  }

  /**
   * Field holder for one result; its boxed Integer id is unboxed to a long in getItemId.
   */
  public static class SearchResultItem {
    public Integer id;
    public String title;
    public String datetime;
    public String digest;
  }
}
