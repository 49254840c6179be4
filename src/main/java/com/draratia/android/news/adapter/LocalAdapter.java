/*
 * Feeds a news list with rows grouped under a "today" header and a "long ago" header, followed by
 * an optional load-more row at the end. setItemList copies the items, reads each item's read flag
 * from TableNews and sets the two header markers. getCount, getItem, isEnabled and getView then
 * map list positions around those markers. getItemView draws either an article row or, for an
 * index past the items, the load-more row. refreshReadStatus re-reads the flags, and setLoadMore
 * and setLoading change what the trailing row does.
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
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LocalAdapter extends BaseAdapter {

	private final Context mContext;
	
	/**
	 * When true, getCount reports one extra row. That last position maps to an index equal to
	 * mCount, so getItemView draws it as the load-more row.
	 */
	private boolean mNeedLoadMore = true;
	/**
	 * Picks the text on the load-more row: the loading string when true, the click-to-load string
	 * when false.
	 */
	private boolean mLoading = true;
	private final int DIGEST_LENGTH = 36;
	
	private int mCount = 0;
	/**
	 * -1 means there is no today header. Otherwise it holds the index of the last item whose date
	 * is today, and the second header is placed after item mTodayNewsIndex.
	 */
	private int mTodayNewsIndex = -1;
	/**
	 * -1 means there is no long-ago header. setItemList sets it to 0 as soon as any item is not
	 * dated today, so only the -1 test matters here.
	 */
	private int mAgoNewsIndex = -1;
	
	private ArrayList<NewsItemInfo> mItemList = new ArrayList<NewsItemInfo>();
	/**
	 * Runs parallel to mItemList, one read flag per item. In getItemView, 0 gives the unread style
	 * and any other value the read style.
	 */
	private ArrayList<Integer> mItemReadStatusList = new ArrayList<Integer>();
	
	public LocalAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		// Adds one row for each header that exists. Example: 5 items, both headers and load-more
		// on gives 5 + 2 + 1 = 8 rows.
		int temp = 0;
		
		if (-1 != mTodayNewsIndex){
			temp++;
		}
		
		if (-1 != mAgoNewsIndex){
			temp++;
		}
		
		if (mNeedLoadMore) {
			return mCount + temp + 1;
		} else {
			return mCount + temp;
		}
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		
		// Header positions return null. Item positions are shifted down by the number of headers
		// above them.
		if ( ( -1==mTodayNewsIndex ) && ( -1==mAgoNewsIndex) ){
			
			if ((position < mCount) && (position >= 0)) {
				obj = mItemList.get(position);
			}
			
		} else if ( (-1!=mTodayNewsIndex) && (-1==mAgoNewsIndex) ){
			
			if ( 0==position ){
				
				
			} else if ( position<=mCount && position>0 ) {
				obj = mItemList.get(position - 1);				
			}
			
		} else if ( (-1==mTodayNewsIndex) && (-1!=mAgoNewsIndex) ){
			
			if ( 0==position ){
				
				
			} else if ( position<=mCount && position>0 ) {
				obj = mItemList.get(position - 1);				
			}
			
		} else {
			
			// With both headers and mTodayNewsIndex = 2: position 0 is a header, positions 1-3 are
			// items 0-2, position 4 is a header, and position 5 onward maps to position - 2.
			if ( position<=(mTodayNewsIndex+1) ){
				if ( 0==position ){
					
					
				} else if ( position<=mCount && position>0 ) {
					obj = mItemList.get(position - 1);				
				}
				
			} else {
				
				if ( position== (mTodayNewsIndex+2) ){
					
					
				}else if ( position<=(mCount+1) && position>1 ) {
					obj = mItemList.get(position - 2);				
				}
				
			}
			
		}
		
		return obj;
		
	}

	@Override
	public long getItemId(int position) {
		long id = -1;
		if ((position < mCount) && (position >= 0)) {
			id = mItemList.get(position).originId;
		}
		return id;
	}

	@Override
	public boolean isEnabled(int position) {
		
		boolean result = true; 
		
		// Header rows are disabled, so the list does not treat them as clickable items.
		if ( -1!=mTodayNewsIndex ){
			
			if (position == 0){
				result = false;
			} else if ( -1!=mAgoNewsIndex ){
				if (position==(mTodayNewsIndex+2)){
					result = false;
				}
			}	
			
		}else if ( -1!=mAgoNewsIndex ){
			
			if (position == 0){
				result = false;
			}
			
		}
		
		return result;

	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each position.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		TextView textView;
		
		// Uses the same position map as getItem. A position past the last item reaches getItemView
		// with an index of at least mCount and becomes the load-more row.
		if ( -1!=mTodayNewsIndex ){
			
			if (position == 0){
				
				// Header rows are inflated fresh on every call, so convertView is not reused for
				// them.
				view = LayoutInflater.from(mContext).inflate(R.layout.news_time_row, null);
				
				textView = (TextView) view.findViewById(R.id.time);
				textView.setText( R.string.today_news );
						
			}else if ( (position<=mTodayNewsIndex + 1) ) {
				
				view = getItemView(position - 1, convertView);
				
			}else if ( -1!=mAgoNewsIndex ){
				
				if (position==(mTodayNewsIndex+2)){
					
					view = LayoutInflater.from(mContext).inflate(R.layout.news_time_row, null);
					textView = (TextView) view.findViewById(R.id.time);
					textView.setText(R.string.long_ago_news);
					
				} else {
					
					view = getItemView(position - 2, convertView);
					
				}
			}else {
				
				view = getItemView(position - 1, convertView);
				
			}
			
		}else if ( -1!=mAgoNewsIndex ){
			
			if (position == 0){
				
				view = LayoutInflater.from(mContext).inflate(R.layout.news_time_row, null);
				textView = (TextView) view.findViewById(R.id.time);
				textView.setText(R.string.long_ago_news);
				
			}else {
				view = getItemView(position - 1, convertView);
			}
			
		}
		else {
			
			view = getItemView(position, convertView);
		}
		
		return view;
	}

	public void setLoadMore(boolean loadmore) {
		mNeedLoadMore = loadmore;
	}

	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	public void setItemList(ArrayList<NewsItemInfo> list) {
		
		// Both markers are reset before the scan so that they only reflect the new list.
		mItemList.clear();
		mItemReadStatusList.clear();
		mCount = list.size();
		mTodayNewsIndex = -1;
		mAgoNewsIndex = -1;
		
		// Today's date is formatted as yyyy-MM-dd in the default time zone and compared with the
		// first 10 characters of each datetime. A null datetime, or one of 10 characters or fewer,
		// counts as not today.
		Date d = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentTime = sdf.format(d);
		
		TableNews db = new TableNews(mContext.getApplicationContext());
		
		// Makes one TableNews read-flag lookup per item, in list order, so the flag list stays
		// aligned with mItemList.
		for (int i = 0; i < mCount; i++) {
			
			if ( (null!=list.get(i).datetime) 
					&& (list.get(i).datetime.length()>10) 
					&& currentTime.equals( ( list.get(i).datetime ).subSequence(0,10) ) ){
				mTodayNewsIndex = i;
			}else {
				if ( -1==mAgoNewsIndex ){
					mAgoNewsIndex = 0;
				}
				
			}
			

			
			mItemList.add(list.get(i));
			mItemReadStatusList.add(db.getIsRead( list.get(i).originId ));
		}
	}

	public int getListCount(){
		return mCount;
	}
	
	public void refreshReadStatus() {
		
		TableNews db = new TableNews(mContext.getApplicationContext());
		
		// Bounded by both lists, so a length mismatch cannot index past either one.
		for (int i = 0; i < mItemReadStatusList.size() && i < mItemList.size(); i++) {
			mItemReadStatusList.set(i, db.getIsRead( mItemList.get(i).originId ));
		}
	}

	private View getItemView(int position, View convertView) {
		
		// A recycled view may be a news_time_row header that has no recent_article_row. In that
		// case the check below inflates a fresh local_row instead of reusing it.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.local_row, null);
		}
		
		View view = convertView.findViewById(R.id.recent_article_row);
		TextView loadmore = (TextView) convertView.findViewById(R.id.recent_load_more_textview);
		
		if (view == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.local_row, null);
			view = convertView.findViewById(R.id.recent_article_row);
			loadmore = (TextView) convertView.findViewById(R.id.recent_load_more_textview);
		}

		// Indices inside the item range draw an article. The index mCount, produced by the extra
		// row, hides the article part and shows the load-more text.
		if ((position < mCount) && (position >= 0)) {
			view.setVisibility(View.VISIBLE);
			loadmore.setVisibility(View.GONE);
			TextView title = (TextView) convertView.findViewById(R.id.recent_title);
			title.setText(mItemList.get(position).title);
			
			TextView recent_date = (TextView) convertView.findViewById(R.id.recent_date);
			recent_date.setText(StringUtils.getShortDateTime(mItemList.get(position).datetime));
			
			TextView recent_digest = (TextView) convertView.findViewById(R.id.recent_digest);
			recent_digest.setText(News.interString(mItemList.get(position).digest, DIGEST_LENGTH));
			
			ImageView read = (ImageView) convertView.findViewById(R.id.read_status);
			
			int sign = mItemReadStatusList.get(position); //判断是否已读
			
			// A flag of 0 gets a blue bullet and a dark title. Any other value gets a different
			// bullet and a grey title.
			if (sign == 0) {
				read.setImageResource(R.drawable.bullet_blue);
				title.setTextColor(0xff003860);
				
			} else {
				read.setImageResource(R.drawable.unbullet_blue);
				title.setTextColor(0xff999999);
			}
			
			TextView commentNumber = (TextView) convertView.findViewById(R.id.comment_number); 
			commentNumber.setText(String.format(mContext.getString(R.string.list_comment_number), mItemList.get(position).commentsNumber));
		} else {
			view.setVisibility(View.GONE);
			loadmore.setVisibility(View.VISIBLE);
			loadmore.setText(mLoading ? R.string.loading_more
					: R.string.click_to_load_more);
		}
		return convertView;
	}

	
}
