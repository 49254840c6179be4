/*
 * Shows a flat list of saved news items, each with a title and digest. refreshList copies the
 * given items and sets the count that getCount, getItem and getItemId check against.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.news.R;
import com.draratia.android.news.data.NewsItemInfo;

import java.util.ArrayList;

public class NewsFavoriteAdapter extends BaseAdapter {

	private Context mContext;
	private int mCount = 0;
	private ArrayList<NewsItemInfo> mFavoriteList = new ArrayList<NewsItemInfo>();
	
	public NewsFavoriteAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		// Only the upper bound is checked against mCount.
		if (position < mCount ) {
			o = mFavoriteList.get(position);
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		long id = -1; 
		if (position < mCount) {
			id = mFavoriteList.get(position).originId;
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call, and the recycled convertView is not used.
		View view = LayoutInflater.from(mContext).inflate(R.layout.news_favorite_row, null);
		
		TextView title = (TextView) view.findViewById(R.id.favorite_title);
		title.setText(mFavoriteList.get(position).title);
		TextView digest = (TextView) view.findViewById(R.id.favorite_digest);
		digest.setText(mFavoriteList.get(position).digest);
		
		return view;
	}

	public void refreshList(ArrayList<NewsItemInfo> list) {
		// Replaces the contents with a copy of the given entries, so later changes to the caller's
		// list do not show here.
		mCount = list.size();
		mFavoriteList.clear();
		for (int i = 0; i < mCount; i++) {
			mFavoriteList.add(list.get(i));
		}
	}
}
