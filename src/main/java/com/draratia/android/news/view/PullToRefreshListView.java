/*
 * Watches touches in dispatchTouchEvent before the child list sees them, and always passes them
 * on, so the list scrolls as usual while a pull is tracked. mDownY is -1 when no pull is tracked
 * and holds the press height when the press began with the list at its top. mRefreshing stops all
 * tracking from the release that starts a refresh until onRefreshComplete.
 */
package com.draratia.android.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.news.R;

/**
 * A NewsListView under a pull header: pulling the list down from its top past the header's
 * height and letting go asks the listener to refresh; onRefreshComplete hides the header again.
 * The header is not a row of the list.
 */
public class PullToRefreshListView extends LinearLayout {
	private final NewsListView mListView;
	private final View mHeader;
	private final TextView mHeaderText;
	private final View mHeaderProgress;
	private final View mHeaderImage;
	private PullListListener mListener;
	private int mIndex;
	private float mDownY = -1;
	private boolean mRefreshing = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		mHeaderImage = mHeader.findViewById(R.id.pull_to_refresh_image);
		mHeader.setVisibility(View.GONE);
		addView(mHeader);
		mListView = new NewsListView(context);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setPullRefresh(PullListListener listener, int index) {
		mListener = listener;
		mIndex = index;
	}

	public NewsListView getAdapterView() {
		return mListView;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(View.GONE);
	}

	private boolean isListAtTop() {
		View first = mListView.getChildAt(0);
		// An empty list, or a first row whose top is not scrolled above the view, counts as being
		// at the top.
		return mListView.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mRefreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = isListAtTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only downward movement updates the header; moving back above the start point
				// leaves it as it was until the finger lifts.
				if (mDownY >= 0 && ev.getY() > mDownY) {
					showHeader(ev.getY() - mDownY > pullDistance() ? R.string.pull_to_refresh_release_label
							: R.string.pull_to_refresh_pull_label, false);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Worked example: at density 2 the threshold is 120 px, so a release 130 px below
				// the press starts a refresh, while one at 100 px only hides the header. Without a
				// listener nothing refreshes.
				if (mDownY >= 0 && ev.getY() - mDownY > pullDistance() && mListener != null) {
					mRefreshing = true;
					showHeader(R.string.pull_to_refresh_refreshing_label, true);
					mListener.pullToRefresh(mIndex);
				} else if (!mRefreshing) {
					mHeader.setVisibility(View.GONE);
				}
				mDownY = -1;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private float pullDistance() {
		return 60 * getResources().getDisplayMetrics().density;
	}

	/**
	 * While refreshing, the progress view takes the place of the arrow image.
	 */
	private void showHeader(int textRes, boolean refreshing) {
		mHeaderText.setText(textRes);
		mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		mHeaderImage.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		mHeader.setVisibility(View.VISIBLE);
	}
}
