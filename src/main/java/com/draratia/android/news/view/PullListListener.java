/*
 * Callbacks from a pulled list: jumping to the first list, pull-to-refresh, and scroll position
 * changes.
 */
package com.draratia.android.news.view;

import android.widget.AbsListView;

public interface PullListListener {
    public void goFirstList( int position);
    public void pullToRefresh( int position);
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount);
}
