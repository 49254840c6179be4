package com.draratia.android.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The list inside a PullToRefreshListView; it reports its scrolling to the screen's
 * PullListListener.
 */
public class NewsListView extends ListView implements AbsListView.OnScrollListener {
	private PullListListener mListener;

	public NewsListView(Context context) {
		super(context);
		// Listens to itself and passes scrolling on to a listener set later. Until one is set,
		// scrolling is ignored.
		setOnScrollListener(this);
	}

	/**
	 * @param headView the header row the screen added; the list treats it as a plain row
	 * @param index which of the screen's lists this is
	 */
	public void setFlingGallery(android.view.View headView, PullListListener listener, int index) {
		// Only the listener is kept; headView and index are not used.
		mListener = listener;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mListener != null) {
			mListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
