/*
 * Holds search results appended through add, each of which is also written to the database under
 * the given city. The row count comes from count, set through setLimit, not from the size of the
 * lists. While endSign is false, one extra row offers to load more. resetData empties the lists
 * and sets count to 0, so the list shows nothing until setLimit is called again.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.data.DiaryItemInfo;
import com.draratia.android.news.db.ArticleDBManager;

import java.util.ArrayList;

public class DiaryResultAdapter extends BaseAdapter {

    /**
     * Set by setLoading; chooses between the loading text and the click-to-load text.
     */
    private boolean mLoading = false;
    /**
     * Total result count reported by getRealCount and used by getCount.
     */
    private int count = 0;
    private Context context = null;
    private boolean isLoading = false;
    
    private final ArrayList<Long> idList = new ArrayList<Long>();
    private final ArrayList<String> titleList = new ArrayList<String>();
    private final ArrayList<String> addressList = new ArrayList<String>();
    private final ArrayList<String> dateList = new ArrayList<String>();
    private final ArrayList<String> digestList = new ArrayList<String>();
    
    /**
     * When true, no load-more row is added.
     */
    private boolean endSign = false;

    public DiaryResultAdapter(Context context) {
        this.context = context;
    }
    
    public void setLoadStatus(boolean loadStatus) {
        isLoading = loadStatus;
    }

    @Override
    public int getCount() {
        // Examples: count 0 gives 0 rows even with endSign false; count 10 gives 11 rows with
        // endSign false and 10 with endSign true.
        return count == 0 ? 0 : (endSign ? count : count + 1);
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView =  LayoutInflater.from(context).inflate(R.layout.diary_result_row, null);
        }
        
        View search_article_row = convertView.findViewById(R.id.result_article_row);
        View search_more_row = convertView.findViewById(R.id.result_more_row);
        // Positions past the stored items show the load-more row while endSign is false. With
        // endSign true and a position past the items, the view is returned unchanged.
        if (position < idList.size() && idList.size() > 0) {
            search_article_row.setVisibility(View.VISIBLE);
            search_more_row.setVisibility(View.GONE);
            
            TextView titleTextView = (TextView) convertView.findViewById(R.id.result_title);
            titleTextView.setText(titleList.get(position));
            TextView addressTextView = (TextView) convertView.findViewById(R.id.result_address);
            String address = addressList.get(position);
            // The address view is null-checked before use; a null or empty address shows the
            // unknown string.
            if (addressTextView != null) {
                addressTextView.setText(context.getString(R.string.address) + " "
                        + (address != null && address.length() > 0 ? address
                                : context.getString(R.string.unknown)));
            }
            
            TextView dateTextView = (TextView) convertView.findViewById(R.id.result_date);
            dateTextView.setText(dateList.get(position));
            
            // On an article row this sets the text of the load-more view while it is hidden.
            TextView loadMoreTv = (TextView) convertView.findViewById(R.id.load_more_textview);
            if(!mLoading){
                loadMoreTv.setText(context.getString(R.string.click_to_load_more));
            }else{
                loadMoreTv.setText(context.getString(R.string.loading_more));
            }
        } else if(!endSign) {
            search_article_row.setVisibility(View.GONE);
            search_more_row.setVisibility(View.VISIBLE);
            TextView load = (TextView) convertView.findViewById(R.id.load_more_textview);
            load.setText(context.getString(mLoading?R.string.loading_more:R.string.click_to_load_more));
        }
      return convertView;
    }
    
    public void setLimit(int limit){
        count = limit;
    }
    

    /**
     * A null digest is kept as "" in the list, but the database item gets the original digest.
     * Appending does not change count; setLimit does.
     */
    public void add(long id, String title, String addresses, String date, String city, String digest) {
        idList.add(id);
        titleList.add(title);
        addressList.add(addresses);
        dateList.add(date);
        if (digest != null) {
            digestList.add(digest);
        } else {
            digestList.add("");
        }
        
        DiaryItemInfo item = new DiaryItemInfo();
        item.id = id;
        item.unread = News.UNREAD_ITEM;
        item.title = title;
        item.date = date;
        item.digest = digest;
        item.favorite = 0;
        item.addresses = addresses;
        ArticleDBManager db = new ArticleDBManager(context.getApplicationContext());
        db.insertItem(item, city);
       
    }

    public void resetData() {
        if (!idList.isEmpty()) {
            idList.clear();
        }
        if (!titleList.isEmpty()) {
            titleList.clear();
        }
        if (!addressList.isEmpty()) {
            addressList.clear();
        }
        if (!dateList.isEmpty()) {
            dateList.clear();
        }
        if (!digestList.isEmpty()) {
            digestList.clear();
        }
        // With count at 0, getCount returns 0 regardless of endSign.
        count = 0;
    }
    
    /**
     * Returns the id of a stored result, or -1 at or past the end.
     */
    public long getId(int postion) {
        if (postion < idList.size()) {
            return idList.get(postion).longValue();
        }
        
        return -1;
    }
    
    public void setEndSign(boolean end) {
        this.endSign = end;
    }
    
    public long[] getIdListArray() {
        long[] mId = new long[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            mId[i] = idList.get(i);
        }

        return mId;
    }
    
    public int getRealCount() {
        return count;
    }
    
    public void setLoading(boolean loading) {
        this.mLoading = loading;
    }
}
