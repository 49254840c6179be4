/*
 * Lists place names and shows a tick on the row whose name equals the stored city. Rows that start
 * a group also show a pinyin label. refresh swaps in three lists: the names, the labels, and the
 * row positions where each label goes. mPinyinName and mPinyinPosition are parallel by index.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.news.News;
import com.draratia.android.news.R;

import java.util.ArrayList;

public class ManualAddressAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mOtherName = new ArrayList<String>();
	private ArrayList<String> mPinyinName = new ArrayList<String>();
	private ArrayList<Integer> mPinyinPosition = new ArrayList<Integer>();
	/**
	 * 0 compares rows with News.getCurrentCity and 1 with News.getGuideCity.
	 */
	private int mFlag;
	
	private class ViewHolder {
		
		public ImageView selectedIcon;
		public TextView pinyin;
		public TextView name;
		
	}
	
	public ManualAddressAdapter(Context context, int flag) {
		this.mContext = context;
		this.mFlag = flag;
	}
	
	public void refresh(ArrayList<String> otherName,
			ArrayList<String> pinyinName, ArrayList<Integer> pinyinPosition) {
		// Keeps the caller's list references as they are and does not notify observers itself.
		this.mOtherName = otherName;
		this.mPinyinName = pinyinName;
		this.mPinyinPosition = pinyinPosition;
	}
	
	@Override
	public int getCount() {
		return mOtherName.size();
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
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder;
		
    	if(null == view) {
    		holder = new ViewHolder();
    		view = LayoutInflater.from(mContext).inflate(R.layout.address_row, null);
    		holder.selectedIcon = (ImageView)view.findViewById(R.id.selected_icon);
    		holder.name = (TextView)view.findViewById(R.id.address_name);
    		holder.pinyin = (TextView)view.findViewById(R.id.pinyin);
    		view.setTag(holder);
    	} else {
    		holder = (ViewHolder)view.getTag();
    	}
		
		// The stored city is read again on every getView call, so a change to it shows up on the
		// next redraw.
		String currentCity = "";
		if(mFlag == 0) {
			currentCity = News.getCurrentCity(mContext);
		} else if(mFlag == 1) {
			currentCity = News.getGuideCity(mContext);
		}
		
		//设置按钮选择状态
		holder.selectedIcon.setVisibility(View.GONE);
		if(currentCity.equals(mOtherName.get(position))) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		}
		
		//设置拼音
		
    	int pinyin = getPinyinNamePosition(position);
    	holder.pinyin.setVisibility(View.VISIBLE);
    	if(pinyin >= 0) {
    		holder.pinyin.setText(mPinyinName.get(pinyin));
    		holder.name.setText(mOtherName.get(position));
    	} else {
    		holder.pinyin.setText("");
    		holder.name.setText(mOtherName.get(position));
    	}
    	
    	return view;
	}

	/**
	 * Searches mPinyinPosition linearly and returns the matching index, which is also the label's
	 * index in mPinyinName. Example: positions [0, 4] and labels ["A", "B"] give row 4 label "B";
	 * row 2 gets -1, so no label.
	 */
	private int getPinyinNamePosition (int position) {
		
		for (int i = 0; i < mPinyinPosition.size(); i ++) {
			if (position == mPinyinPosition.get(i)) {
				return i;
			}
		}
		return -1;	
	}
}
