/*
 * Always reports exactly one row, built from empty_row, so a list with no results still shows a
 * message.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.draratia.android.news.R;

/**
 * The one "no result" row of a search that found nothing.
 */
public class EmptyAdapter extends BaseAdapter {
	private final Context mContext;

	public EmptyAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// The row is disabled so it can't be tapped or selected; it carries no item, hence the
		// null item and the id of -1.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.empty_row, parent, false);
		}
		return convertView;
	}
}
