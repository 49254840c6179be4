/*
 * Shows the diary items for the current guide city from ArticleDBManager, optionally followed by a
 * "load more" row. refresh queries up to mLimit items and copies them into seven parallel lists
 * that share one index per item, and getView reads those lists by position. add only inserts into
 * the database and raises mLimit, so new items appear after update reloads. read marks one item as
 * read in the database and reloads. Nothing here calls notifyDataSetChanged, so the caller has to
 * refresh the list view.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.data.DiaryItemInfo;
import com.draratia.android.news.db.ArticleDBManager;

import java.util.ArrayList;

public class DiaryAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Row cap passed to the database query. The constructor loads with 20 and then lowers the cap
     * to the number actually loaded, so a city with 7 items starts at 7, and each add raises it to
     * 8, 9 and so on.
     */
    private int mLimit = 20;
    /**
     * When true, getCount reports one position past the items for the load-more row.
     */
    private boolean mShowMore = true;
    /**
     * Only chooses the text of the load-more row.
     */
    private boolean isLoading = false;
    
    /**
     * The parallel lists are filled together in refresh; index i in each one describes the same
     * database item.
     */
    private final ArrayList<Long> idList = new ArrayList<Long>();
    private final ArrayList<Integer> unreadList = new ArrayList<Integer>();
    private final ArrayList<Integer> favoriteList = new ArrayList<Integer>();
    private final ArrayList<String> titleList = new ArrayList<String>();
    private final ArrayList<String> digestList = new ArrayList<String>();
    private final ArrayList<String> addressList = new ArrayList<String>();
    private final ArrayList<String> dateList = new ArrayList<String>();
    
    public DiaryAdapter(Context context) {
        mContext = context;
        refresh();
        mLimit = Math.min(idList.size(), 20);
    }
    
    public void setIsLoading(boolean b){
        isLoading = b;
    }
    
    public int getCount() {
        if (mShowMore) {
            return idList.size() + 1;
        } else {
            return idList.size();
        }
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Returns the database id, or -1 for a position outside the items, such as the load-more
     * position.
     */
    public long getId(int postion) {
        if (postion < idList.size() && postion >= 0) {
            return idList.get(postion).longValue();
        }
        
        return -1;
    }
    
    public long[] getIdList() {
        long[] list = new long[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            list[i] = idList.get(i).longValue();
        }
        
        return list;
    }
    
    public int getListCount() {
        return idList.size();
    }
    
    public void setLimit(int limit) {
        mLimit = limit;
    }
    
    /**
     * Positions outside the items count as not read.
     */
    public boolean isRead(int position) {
        if (position < unreadList.size() && position >= 0) {
            return unreadList.get(position) == News.READED_ITEM;
        }
        return false;
    }
 
    /**
     * Long.valueOf throws NumberFormatException for a non-numeric id before anything is inserted.
     * The item is stored as unread and not a favorite under the given city, and mLimit++ makes the
     * next refresh fetch one more row.
     */
    public void add(String id, String title, String digest, String addresses, String date, String city) {
        ArticleDBManager db = new ArticleDBManager(mContext.getApplicationContext());
        DiaryItemInfo item = new DiaryItemInfo();
        item.id = Long.valueOf(id);
        item.unread = News.UNREAD_ITEM;
        item.title = title;
        item.digest = digest;
        item.addresses = addresses;
        item.date = date;
        item.favorite = 0;
        db.insertItem(item, city);
        mLimit++;
    }
    
    /**
     * Clearing first makes a reload replace the lists rather than append to them.
     */
    private void refresh() {
        idList.clear();
        unreadList.clear();
        favoriteList.clear();
        titleList.clear();
        digestList.clear();
        addressList.clear();
        dateList.clear();
        
        // The city is read again on each refresh, so a change of city shows up on the next update.
        String city = News.getGuideCity(mContext);

        ArticleDBManager db = new ArticleDBManager(mContext.getApplicationContext());
        ArrayList<DiaryItemInfo> list = db.getDiaryItemListByCity(city, mLimit);
        
        for (int i = 0; i < list.size(); i++) {
            idList.add(list.get(i).id);
            unreadList.add(list.get(i).unread);
            favoriteList.add(list.get(i).favorite);
            titleList.add(list.get(i).title);
            digestList.add(list.get(i).digest);
            addressList.add(list.get(i).addresses);
            dateList.add(list.get(i).date);
        }
        
    }
    
    public void update() {
        refresh();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Both the article row and the more row live in one layout, so a recycled view must have
        // the visibility of both set again.
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.diary_row, null);
        }
        
        View recent_article_row = v.findViewById(R.id.recent_article_row);
        View recent_more_row = v.findViewById(R.id.recent_more_row);
        
        // Any position at or past the item count, i.e. the extra getCount position, shows the
        // load-more row.
        if (position < idList.size() && idList.size() > 0 && position >= 0) {
            
            recent_article_row.setVisibility(View.VISIBLE);
            recent_more_row.setVisibility(View.GONE);
            
            ImageView status = (ImageView) v.findViewById(R.id.read_status);
            TextView title = (TextView) v.findViewById(R.id.recent_title);
            TextView digest = (TextView) v.findViewById(R.id.recent_digest);
            TextView address = (TextView) v.findViewById(R.id.recent_address);
            TextView date = (TextView) v.findViewById(R.id.recent_date);
            // Any unread value above zero is drawn as unread, with a filled bullet and the unread
            // colors.
            if (unreadList.get(position) > 0) {
                status.setImageResource(R.drawable.bullet_blue);
                setTextViewTextColor(title, R.color.article_title_unread_title);
                setTextViewTextColor(digest, R.color.article_title_unread_body);
                setTextViewTextColor(address, R.color.article_title_unread_body);
                setTextViewTextColor(date, R.color.article_title_unread_body);
            } else {
                status.setImageResource(R.drawable.unbullet_blue);
                setTextViewTextColor(title, R.color.article_title_already_read);
                setTextViewTextColor(digest, R.color.article_title_already_read);
                setTextViewTextColor(address, R.color.article_title_already_read);
                setTextViewTextColor(date, R.color.article_title_already_read);
            }
            title.setText(titleList.get(position));
           
            String digestText = digestList.get(position);
            if (digestText == null) digestText = "";
            // Line breaks become spaces and an empty digest hides its view. A digest longer than
            // 40 characters is cut to its first 40 plus "...", so 50 characters show as 43.
            digestText = digestText.replaceAll("\n", " ").replaceAll("\r", " ");
            digest.setVisibility(StringUtils.isEmpty(digestText) ? View.GONE : View.VISIBLE);
            if (!StringUtils.isEmpty(digestText)) {
                if (digestText.length() > 40) {
                    digestText = digestText.substring(0, 40) + "...";
                }
                digest.setText(digestText);
            }
            
            // The address is trimmed; a null or blank address shows the unknown string after the
            // address label.
            String addr = addressList.get(position);
            if (addr != null) {
                addr = addr.trim();
            }
            
            if (addr != null && addr.length() > 0) {
                address.setText(mContext.getString(R.string.address) + " " + addr);
            } else {
                address.setText(mContext.getString(R.string.address) + " " + mContext.getString(R.string.unknown));
            }

            date.setText(dateList.get(position));
        } else {

            recent_article_row.setVisibility(View.GONE);
            recent_more_row.setVisibility(View.VISIBLE);
            
            TextView loadMoreTextView = (TextView)v.findViewById(R.id.load_more_tv);
            loadMoreTextView.setText(mContext.getString(isLoading ? R.string.loading_more : R.string.click_to_load_more));
        }
        return v;
    }
    
    private void setTextViewTextColor(TextView tv, int colorId) {
        tv.setTextColor(mContext.getResources().getColor(colorId));
    }
    
    /**
     * The position must be within the items, or get throws. The reload picks up the read flag so
     * the row is drawn in the read colors.
     */
    public void read(int postion) {
        ArticleDBManager db = new ArticleDBManager(mContext.getApplicationContext());
        db.setReadStatus(idList.get(postion).longValue(), News.READED_ITEM);
        
        refresh();
    }

    public void setShowMore(boolean show_more) {
        this.mShowMore = show_more;
    }
}
