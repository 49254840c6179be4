/*
 * Draws a horizontal tab bar by hand on an ImageView, splitting its width into equal slices, one
 * per GroupTab. Each slice gets an active or inactive icon, a centred label, an optional highlight
 * bitmap and an optional new-message badge. onTouchEvent turns the touch x into a slice index,
 * stores it as the active tab, reports it to the GroupListener and redraws. setActiveTab only
 * redraws; fireTabChanged sends the current index to the listener separately. Tabs should be added
 * before setSelectedBitmap, because that method sizes the highlight from the tab count at the time
 * it is called.
 */
package com.draratia.android.common.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;

import java.util.ArrayList;

public class GroupTabHostWhite extends ImageView {
	/**
	 * Tabs in left-to-right order; a tab's list index is the index used by drawing, touch handling
	 * and every setter.
	 */
	private final ArrayList<GroupTab> mTabs;
	private final Paint mPaint;

	private final Paint mActiveTextPaint;
	private final Paint mInactiveTextPaint;
	Bitmap mSelectedBmp;
	Bitmap mBmpBg;
	/**
	 * Index of the highlighted tab; onTouchEvent caps it at the last index, while setActiveTab
	 * stores the value as given.
	 */
	private int mActiveTab;
	private GroupListener mViewChangeListener;
	/**
	 * Drawable resource id for the badge; it is decoded on each draw for every tab whose message
	 * is non-empty.
	 */
	private int mNewMessageIcon = -1;
	/**
	 * Zero means no highlight bitmap, and onDraw skips drawing it.
	 */
	private int mSelectedBmpId = 0;
	/**
	 * Zero means no background bitmap, and onDraw skips drawing it.
	 */
	private int mBgBmpId = 0;
	private Context mContext;


	public GroupTabHostWhite(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		mTabs = new ArrayList<GroupTab>();
		mPaint = new Paint();
		mActiveTextPaint = new Paint();
		mInactiveTextPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.YELLOW);
		mPaint.setAntiAlias(true);

		mActiveTextPaint.setTextAlign(Align.CENTER);
		mActiveTextPaint.setTextSize(UIUtils.dip2Px(getContext(),
				12.0f));
		mActiveTextPaint.setColor(Color.WHITE);
		mActiveTextPaint.setAntiAlias(true);

		mInactiveTextPaint.setTextAlign(Align.CENTER);
		mInactiveTextPaint.setTextSize(UIUtils.dip2Px(getContext(),
				12.0f));
		mInactiveTextPaint.setColor(0xff666666);
		mInactiveTextPaint.setAntiAlias(true);

		mActiveTab = 0;
	}

	public void setNewMessageIcon(int messageIcon) {
		mNewMessageIcon = messageIcon;
	}

	public int getCurrentTab() {
		return mActiveTab;
	}

	/**
	 * Every pass redraws all tabs and decodes both icons of each tab from resources again.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = new Rect();
		getDrawingRect(r);

		// Work out the width of a single tab.
		final int singleTabWidth = r.right
				/ (mTabs.size() != 0 ? mTabs.size() : 1);

		if (mBgBmpId != 0) {
			canvas.drawBitmap(mBmpBg, 0, 0, null);
		}

		for (int i = 0; i < mTabs.size(); i++) {
			GroupTab tabMember = mTabs.get(i);
			Bitmap activeBmp = BitmapFactory.decodeResource(getResources(),
					tabMember.getActiveIconId());
			Bitmap inactiveBmp = BitmapFactory.decodeResource(getResources(),
					tabMember.getInactiveIconId());
			int width = activeBmp.getWidth();

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setAntiAlias(true);

			// Centres the icon in its slice: with a 120 px slice and a 48 px icon, tab 1 is drawn
			// at 120 + 60 - 24 = 156.
			int tabImgX = i * singleTabWidth + (singleTabWidth / 2 - width / 2);

			if (mActiveTab == i) {
				mPaint.setARGB(255, 255, 0, 0);
				mPaint.setAntiAlias(true);
				if (mSelectedBmpId != 0) {
					int selectYSize = (int) UIUtils.dip2Px(mContext,
							0.1f);
					// The highlight is drawn at the slice's left edge, just below the top, and
					// under that tab's icon.
					canvas.drawBitmap(mSelectedBmp, i * singleTabWidth
							+ r.left, selectYSize + 2, null);
				}
			}


			int selectYSize = (int) UIUtils.dip2Px(mContext, 3.7f);
			canvas.drawBitmap(mActiveTab == i ? activeBmp : inactiveBmp,
					tabImgX, r.top + selectYSize, null);

			int textYSize = (int) UIUtils.dip2Px(mContext, 3.4f);
			// The text paints use Align.CENTER, so this x is the middle of the slice; the baseline
			// sits 3.4 dp above the bottom.
			canvas.drawText(tabMember.getText(), i * singleTabWidth
					+ singleTabWidth / 2, r.bottom - textYSize,
					mActiveTab == i ? mActiveTextPaint : mInactiveTextPaint);

			if (!StringUtils.isEmpty(tabMember.getMessage())) {
				Bitmap messageBmp = BitmapFactory.decodeResource(
						getResources(), mNewMessageIcon);
				// The badge sits 5/8 of the way across the slice and one fifth of the height down,
				// e.g. x = 75 for tab 0 with 120 px slices.
				canvas.drawBitmap(messageBmp, i * singleTabWidth
						+ singleTabWidth * 5 / 8, r.bottom / 5, null);
			}
		}
	}

	/**
	 * No action type is checked, so every touch event (down, move, up) re-selects a tab and
	 * notifies the listener.
	 */
	public boolean onTouchEvent(MotionEvent motionEvent) {

		Rect r = new Rect();
		getDrawingRect(r);
		final int singleTabWidth = r.right
				/ (mTabs.size() != 0 ? mTabs.size() : 1);
		// Subtracting the fractional part floors the quotient, e.g. x 250 with slice 120 gives
		// 2.08 - 0.08 = 2; the pixels past the last whole slice belong to the last tab.
		mActiveTab = Math.min((int) ((motionEvent.getX() / singleTabWidth) - (motionEvent
				.getX() / singleTabWidth % 1)), mTabs.size() - 1);
		if (mViewChangeListener != null) {
			mViewChangeListener.sendVisableId(mActiveTab);
		}

		invalidate();
		return super.onTouchEvent(motionEvent);
	}

	public void addTab(GroupTab tab) {
		mTabs.add(tab);
	}

	/**
	 * Indexes at or past the tab count are ignored; the name is written straight into the tab's
	 * mText field.
	 */
	public void setTabName(String name, int index) {
		int sumTab = mTabs.size();
		if (index < sumTab) {
			GroupTab tab = mTabs.get(index);
			tab.mText = name;
			invalidate();
		}
	}

	/**
	 * Unlike setTabName, this redraws even when the index is ignored.
	 */
	public void setMessage(int tabIndex, final String message) {

		if (tabIndex < mTabs.size()) {
			GroupTab tab = mTabs.get(tabIndex);
			tab.setMessage(message);
		}

		invalidate();
	}

	public void setActiveTab(int tab) {
		mActiveTab = tab;
		invalidate();
	}

	/**
	 * The bitmap is scaled to screen width divided by the tab count, so it matches one slice when
	 * the bar spans the screen; the height grows by px2dip(5).
	 */
	public void setSelectedBitmap(int nSelectedBmpId) {
		mSelectedBmpId = nSelectedBmpId;
		mSelectedBmp = BitmapFactory.decodeResource(getResources(),
				mSelectedBmpId);
		int tabNum = mTabs.size();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int mScreenWidth = dm.widthPixels;
		int dstWidth = mScreenWidth / tabNum;
		int dstHeight = mSelectedBmp.getHeight()
				+ UIUtils.px2dip(mContext, 5.0f);
		Log.e("dstHeight", dstHeight + "");
		mSelectedBmp = Bitmap.createScaledBitmap(mSelectedBmp, dstWidth,
				dstHeight, true);
		invalidate();
	}

	/**
	 * The background is stretched to the full screen width and keeps its decoded height.
	 */
	public void setBgBitmap(int bmpId) {
		mBgBmpId = bmpId;
		mBmpBg = BitmapFactory.decodeResource(getResources(), mBgBmpId);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int mScreenWidth = dm.widthPixels;
		int dstHeight = mBmpBg.getHeight();
		mBmpBg = Bitmap.createScaledBitmap(mBmpBg, mScreenWidth,
				dstHeight, true);
		invalidate();
	}

	/**
	 * Lets a caller notify the listener after setActiveTab, which does not do so itself.
	 */
	public void fireTabChanged() {
		if (mViewChangeListener != null) {
			mViewChangeListener.sendVisableId(mActiveTab);
		}
	}

	public void setListener(GroupListener listener) {
		mViewChangeListener = listener;
	}
}
