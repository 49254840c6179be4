package com.draratia.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

/**
 * Swipe gallery of the detail screens: it holds the adapter's views for position-1, position and
 * position+1 side by side, follows a horizontal drag, and turns to a neighbour when the drag passes
 * half its width (or on movePrevious/moveNext). The listener hears where it settles.
 */
public class FlingGallery extends FrameLayout {

	public interface GestureListener {
		void moveOffsetX(int offsetX);

		void moveToNext();

		void moveToLast();

		void moveToPosition(int position);

		void clickOnPosition(int position);
	}

	/**
	 * A drag of half the gallery's width turns the page.
	 */
	private static final float SNAP_BORDER_RATIO = 0.5f;
	/**
	 * Pixels of horizontal travel below which a touch counts as a tap.
	 */
	private static final int TAP_SLOP = 3;

	private ArrayAdapter<Long> mAdapter;
	private GestureListener mListener;
	private int mPosition;
	/** The views for position-1, position and position+1; null where there is none. */
	private final View[] mViews = new View[3];
	private float mDownX;
	private int mOffsetX;
	private boolean mMoved;

	public FlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reports the opening position, and a new position for a refreshed list; a list refreshed
	 * around the same position is not reported again, as the listener asks for more ids there.
	 */
	public void setAdapter(ArrayAdapter<Long> adapter, int position, GestureListener listener,
			Context context) {
		// Compared before mPosition is overwritten.
		boolean moved = mAdapter == null || position != mPosition;
		mAdapter = adapter;
		mListener = listener;
		mPosition = position;
		rebuildViews();
		if (moved) {
			mListener.moveToPosition(mPosition);
		}
	}

	/**
	 * The content views read the saved font size when they are made, so they are made again.
	 */
	public void refreshTextSize(int index) {
		if (mAdapter != null) {
			rebuildViews();
		}
	}

	public void movePrevious() {
		if (mAdapter == null || mPosition <= 0) {
			return;
		}
		mPosition--;
		// Shifts the window one slot right: the rightmost view is removed, and only the new left
		// neighbour is made.
		removeView(mViews[2]);
		mViews[2] = mViews[1];
		mViews[1] = mViews[0];
		mViews[0] = makeView(mPosition - 1);
		settle();
		mListener.moveToLast();
		mListener.moveToPosition(mPosition);
	}

	public void moveNext() {
		if (mAdapter == null || mPosition >= mAdapter.getCount() - 1) {
			return;
		}
		mPosition++;
		// Mirror of movePrevious: the leftmost view is removed, and only the new right neighbour
		// is made.
		removeView(mViews[0]);
		mViews[0] = mViews[1];
		mViews[1] = mViews[2];
		mViews[2] = makeView(mPosition + 1);
		settle();
		mListener.moveToNext();
		mListener.moveToPosition(mPosition);
	}

	/**
	 * Gets the gesture from the page's scroll view: down, the horizontal moves, and up.
	 */
	public boolean onGalleryTouchEvent(MotionEvent event) {
		if (mAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mOffsetX = 0;
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left, which pulls in the next page.
			int offset = (int) (mDownX - event.getX());
			if (Math.abs(offset) > TAP_SLOP) {
				mMoved = true;
			}
			// There is nothing to drag in from beyond either end.
			if ((offset < 0 && mViews[0] == null) || (offset > 0 && mViews[2] == null)) {
				offset = 0;
			}
			// Clamped to one page width either way.
			mOffsetX = Math.max(-getWidth(), Math.min(getWidth(), offset));
			placeViews();
			mListener.moveOffsetX(mOffsetX);
			break;
		case MotionEvent.ACTION_UP:
			float border = getWidth() * SNAP_BORDER_RATIO;
			if (!mMoved) {
				mListener.clickOnPosition(mPosition);
			} else if (mOffsetX >= border && getWidth() > 0) {
				moveNext();
			} else if (mOffsetX <= -border && getWidth() > 0) {
				movePrevious();
			}
			// Springs back in every case, including after a turn.
			mOffsetX = 0;
			placeViews();
			break;
		}
		return true;
	}

	private void rebuildViews() {
		removeAllViews();
		for (int i = 0; i < 3; i++) {
			mViews[i] = makeView(mPosition - 1 + i);
		}
		settle();
	}

	private View makeView(int position) {
		// Positions out of range leave a null slot, which dragging and placement skip.
		if (position < 0 || position >= mAdapter.getCount()) {
			return null;
		}
		View view = mAdapter.getView(position, null, this);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}

	private void settle() {
		mOffsetX = 0;
		placeViews();
	}

	private void placeViews() {
		for (int i = 0; i < 3; i++) {
			if (mViews[i] != null) {
				// Slot 0 sits one width left and slot 2 one width right, all shifted by the drag;
				// width 480 and offset 100 put them at -580, -100 and 380.
				mViews[i].setTranslationX((i - 1) * getWidth() - mOffsetX);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Placement depends on the width, so it is redone on every layout.
		placeViews();
	}
}
