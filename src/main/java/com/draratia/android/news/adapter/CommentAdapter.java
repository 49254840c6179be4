/*
 * Feeds a list view with comment rows built from CommentItemInfo objects. refreshList copies the
 * given comments and sets the reported count. getView inflates a fresh row and fills in the user
 * name, a relative or absolute publish time and the comment text. For each row it then starts a
 * GetProfileThread whose Handler puts the downloaded profile Bitmap into that row's ImageView once
 * it arrives.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.news.R;
import com.draratia.android.news.data.CommentItemInfo;
import com.draratia.android.news.thread.GetProfileThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentAdapter extends BaseAdapter {
    
    private ArrayList<CommentItemInfo> mItemList = new ArrayList<CommentItemInfo>();
    
    /**
     * Value reported by getCount; it is set only in refreshList, to the size of the list passed
     * in, so it matches mItemList after each refresh.
     */
    private int mCount;
    
    private Context mContext;
    
    /**
     * When true, getView removes the background of each row's layout.
     */
    private boolean mIsDetailComment;
    
    public CommentAdapter(Context context, boolean isDetailComment) {
        mContext = context;
        mIsDetailComment = isDetailComment;
    }
    
    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItemList.get(position).id;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored, so every call also
        // starts its own profile download thread.
        View v = LayoutInflater.from(mContext).inflate(R.layout.comment_row, null);
        
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.layout_row);
        if (mIsDetailComment) {
            ll.setBackgroundDrawable(null);
        }
        final ImageView profile = (ImageView) v.findViewById(R.id.user_profile);
        TextView user = (TextView) v.findViewById(R.id.user_name);
        user.setText(mItemList.get(position).userName);
        TextView date = (TextView) v.findViewById(R.id.publish_date);
        // Appending "000" to the string form of createAt turns a seconds value into milliseconds,
        // e.g. 1400000000 becomes 1400000000000, which is comparable with currentTimeMillis.
        long publishTime = Long.valueOf(mItemList.get(position).createAt + "000").longValue();
        // Ages under 60 minutes show minutes, under 24 hours show whole hours (integer division,
        // so 90 minutes shows 1), and anything older shows "MM/dd HH:mm". A publish time in the
        // future gives a negative difference, lands in this first branch, and is shown as positive
        // minutes through Math.abs.
        if ((System.currentTimeMillis() - publishTime) / ( 1000 * 60 ) < 60) {
            date.setText(String.format(mContext.getString(R.string.minute_ago), 
                        Math.abs(System.currentTimeMillis() - publishTime) / (1000 * 60)));
        } else if ((System.currentTimeMillis() - publishTime) / (1000 * 60 * 60) < 24) {
            date.setText(String.format(mContext.getString(R.string.hour_ago), 
                    Math.abs(System.currentTimeMillis() - publishTime) / (1000 * 60 * 60)));
        } else {
            Date d = new Date(publishTime);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
            String time = sdf.format(d);
            date.setText(String.format(mContext.getString(R.string.publish_time), time));
        }
        TextView content = (TextView) v.findViewById(R.id.content);
        content.setText(mItemList.get(position).text);
        
        // The Handler belongs to the thread that calls getView and captures this row's ImageView,
        // so the bitmap is applied on that thread; a null bitmap leaves the view unchanged.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bitmap bmpProfile = (Bitmap) msg.obj;
                if (bmpProfile != null) {
                    profile.setVisibility(View.VISIBLE);
                    profile.setImageBitmap(bmpProfile);
                }
            }
        };
        GetProfileThread thread = new GetProfileThread(mItemList.get(position).userProfileImageUrl, mHandler);
        thread.start();
        
        return v;
    }
    
    /**
     * Replaces the current contents with the items of list, which must not be null; the caller
     * still has to notify the list view.
     */
    public void refreshList(ArrayList<CommentItemInfo> list){
        mItemList.clear();
        mCount = list.size();
        for (int i = 0; i < list.size(); i++) {
            mItemList.add(list.get(i));
        }
    }

}
