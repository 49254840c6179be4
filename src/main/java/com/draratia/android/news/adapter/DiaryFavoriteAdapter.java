/*
 * Lists favorite items loaded from ArticleDBManager.getFavoriteItemList, with no paging row.
 * refresh copies each item into eight parallel lists that share an index, and records whether the
 * result was empty. getView draws a star, the title, the digest (or the body when the digest is
 * blank), the address and the date for a position. update reloads from the database.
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
import com.draratia.android.news.R;
import com.draratia.android.news.data.DiaryItemInfo;
import com.draratia.android.news.db.ArticleDBManager;

import java.util.ArrayList;

public class DiaryFavoriteAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Set only by refresh and reported by isEmptyList.
     */
    private boolean isEmtpy = true;
    
    private final ArrayList<Long> idList = new ArrayList<Long>();
    private final ArrayList<Integer> unreadList = new ArrayList<Integer>();
    private final ArrayList<Integer> favoriteList = new ArrayList<Integer>();
    private final ArrayList<String> titleList = new ArrayList<String>();
    private final ArrayList<String> digestList = new ArrayList<String>();
    private final ArrayList<String> addressList = new ArrayList<String>();
    private final ArrayList<String> dateList = new ArrayList<String>();
    private final ArrayList<String> bodyList = new ArrayList<String>();

    public DiaryFavoriteAdapter(Context context) {
        mContext = context;
        refresh();
    }
    
    public int getCount() {
        return idList.size();
    }

    public Object getItem(int position) {
        return position;
    }

    /**
     * Returns the database id, or -1 for a position at or past the end.
     */
    public long getItemId(int position) {
        if (position < idList.size()) {
            return idList.get(position).longValue();
        }
        
        return -1;
    }
    
    /**
     * Ids in display order.
     */
    public long[] getLongList() {
        long[] list = new long[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            list[i] = idList.get(i).longValue();
        }
        
        return list;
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
        bodyList.clear();
        
        ArticleDBManager db = new ArticleDBManager(mContext.getApplicationContext());
        ArrayList<DiaryItemInfo> list = db.getFavoriteItemList();
        
        for (int i = 0; i < list.size(); i++) {
            idList.add(list.get(i).id);
            unreadList.add(list.get(i).unread);
            favoriteList.add(list.get(i).favorite);
            titleList.add(list.get(i).title);
            digestList.add(list.get(i).digest);
            addressList.add(list.get(i).addresses);
            dateList.add(list.get(i).date);
            bodyList.add(list.get(i).body);
        }
        
        isEmtpy = list.size() == 0;
    }
    
    public void update() {
        refresh();
    }
    
    public boolean isEmptyList() {
        return isEmtpy;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View v = convertView;
        
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.diary_favorite_row, null);
        }
        
        ImageView status = (ImageView) v.findViewById(R.id.read_status);
        // Every row shows the star, since the rows come from the favorites query.
        status.setImageResource(R.drawable.bullet_star);
        status.setVisibility(View.VISIBLE);
        
        TextView title = (TextView) v.findViewById(R.id.recent_title);
        title.setText(titleList.get(position));
        
        TextView digest = (TextView) v.findViewById(R.id.recent_digest);
        String digestText = digestList.get(position);
        if (digestText == null) digestText = "";
        // Line breaks and tabs become spaces; a digest of only whitespace counts as empty and the
        // body is shown instead.
        digestText = digestText.replaceAll("\n", " ").replaceAll("\r", " ").replaceAll("\t", " ");
        // A blank digest falls back to the body; if reading it throws, the digest view is hidden
        // instead.
        if (digestText.trim().equals("")) {
            try {
                digest.setText(bodyList.get(position));
            }catch (Exception e) {
                digest.setVisibility(View.GONE);
            }
        } else {
            // Setting the view visible again undoes a hide left on a recycled row.
            digest.setVisibility(View.VISIBLE);
            digest.setText(digestText);
        }

        TextView address = (TextView) v.findViewById(R.id.recent_address);
        // The address is trimmed; a null or blank address becomes the unknown string.
        String addr = addressList.get(position);
        if (addr != null) {
            addr = addr.trim();
        }
        if (StringUtils.isEmpty(addr)) {
            addr = mContext.getString(R.string.unknown);
        }
        address.setText(mContext.getString(R.string.address) + " " + addr);

        TextView date = (TextView) v.findViewById(R.id.recent_date);
        date.setText(dateList.get(position));

        return v;
    }
    
}
