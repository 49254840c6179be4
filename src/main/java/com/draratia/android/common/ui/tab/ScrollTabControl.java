/*
 * Lays out a row of equal-width text tabs and slides a drawable highlight under the selected one.
 * setTabContent must run first, because it builds the TextViews, loads the highlight and stores
 * the listener. A click or setCurrentNumber sets the target index and calls update. Its background
 * thread steps the highlight's left and right edges toward that tab and requests redraws, and
 * onDraw paints from those edges. When the slide ends, a message to mHandler recolors the selected
 * label and reports its index to the listener.
 */
package com.draratia.android.common.ui.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScrollTabControl extends LinearLayout implements View.OnClickListener {
	private int mNormalFontColor;
	private int mSelectFontColor;

	public interface ScrollTabControlListener {
		public void scrollTabControl(int number);
	}

	private ScrollTabControlListener mListener;
	private int mSelectTabBg;
	private Drawable mMoveBg;
	private int mWidth;
	/**
	 * Set by onClick and cleared at the end of each slide thread, so clicks that arrive during a
	 * slide are ignored.
	 */
	private volatile boolean mIsMoving = false;
	private int mFontSize;
	private int mCurrentTabNumber = 0;
	private int mL;
	private String mTabNames[];
	private TextView mTabTexts[] = null;
	/**
	 * Highlight edges, written by the slide thread and read by onDraw on the UI thread.
	 */
	private volatile int mMoveLeft;
	private volatile int mMoveRight;
	private int mMoveBottom;
	/**
	 * Pixels moved per step and milliseconds slept between steps of a slide.
	 */
	private final int MOVE_UNIT = 10;
	private final int MOVE_REST = 10;

	private Context mContext;

	public ScrollTabControl(Context context) {
		super(context);
		mContext = context;
	}

	public ScrollTabControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setTabContent(String[] content, int selectBg, int fontSize,
			int normalFontColor, int selectFontColor,
			ScrollTabControlListener listener) {
		this.mTabNames = content;
		this.mSelectTabBg = selectBg;
		this.mFontSize = fontSize;
		this.mNormalFontColor = normalFontColor;
		this.mSelectFontColor = selectFontColor;
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(0, 0, 0, 0);
		mTabTexts = new TextView[mTabNames.length];
		for (int i = 0; i < content.length; i++) {
			mTabTexts[i] = new TextView(mContext);
			mTabTexts[i].setText(mTabNames[i]);
			mTabTexts[i].setGravity(Gravity.CENTER);
			mTabTexts[i].setTextSize(mFontSize);
			mTabTexts[i].setTextColor(mNormalFontColor);
			mTabTexts[i].setOnClickListener(this);
			mTabTexts[0].setTextColor(mSelectFontColor);
			this.addView(mTabTexts[i], new LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		mMoveBg = mContext.getResources().getDrawable(mSelectTabBg);
		// A layout without a background skips onDraw, which draws the highlight.
		setWillNotDraw(false);
		this.mListener = listener;
	}

	/**
	 * Unlike onClick, this ignores mIsMoving and starts a slide at once. The new tab's label keeps
	 * its old color until the slide's message reaches mHandler.
	 */
	public void setCurrentNumber(int number) {
		mCurrentTabNumber = number;
		for (int i = 0; i < mTabTexts.length; i++) {
			if (i != number) {
				mTabTexts[i].setTextColor(mNormalFontColor);
			}
		}
		update();
	}

	public void onClick(View v) {
		if (!mIsMoving) {
			mIsMoving = true;
			for (int i = 0; i < mTabTexts.length; i++) {
				// Finds the index of the clicked TextView, while every other label goes back to
				// the normal color right away.
				if (mTabTexts[i].equals(v)) {
					mCurrentTabNumber = i;
				} else {
					mTabTexts[i].setTextColor(mNormalFontColor);
				}
			}
			update();
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMoveBg != null) {
			// The highlight is drawn from 4 px down to the view's bottom; the slide keeps its left
			// and right in the parent's coordinates, so the view's left offset comes off here.
			mMoveBg.setBounds(mMoveLeft - mL, 4, mMoveRight - mL, mMoveBottom);
			mMoveBg.draw(canvas);
		}
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mTabNames != null) {
			// Each tab gets an equal share of the width with the remainder dropped, so 300 px and
			// 3 tabs give 100.
			mWidth = (r - l) / mTabNames.length;
		}
		this.mL = l;
		// Snaps the highlight to the current tab without sliding, so the update that follows only
		// redraws.
		mMoveLeft = mCurrentTabNumber * mWidth + l;
		mMoveRight = (mCurrentTabNumber + 1) * mWidth + l;
		mMoveBottom = b - t;
		update();
	}

	// Slides the selection background towards the current tab in small steps
	private void update() {
		Thread updateThread = new Thread() {
			public void run() {
				// Locking on the context makes slide threads from rapid calls run one after
				// another instead of moving the edges at the same time.
				synchronized (mContext) {
					if (mTabNames != null) {
						int realLeft = mL + mCurrentTabNumber * mWidth;
						int realRight = realLeft + mWidth;
						if (mMoveLeft == realLeft) {
							postInvalidate();
						} else {
							// Example: moving from left 0 to 95 gives a moveCount of 9. The loop
							// takes 8 steps to reach 80, and the snap below lands on 95, for 9
							// redraws about 10 ms apart.
							int moveCount = Math
									.abs((mMoveLeft - realLeft) / MOVE_UNIT);
							if (mMoveLeft < realLeft) {
								for (int i = 1; (i < moveCount)
										&& (mMoveLeft < realLeft); i++) {
									mMoveLeft += MOVE_UNIT;
									mMoveRight += MOVE_UNIT;
									try {
										sleep(MOVE_REST);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									postInvalidate();
								}
								// Covers the remainder of less than one MOVE_UNIT that the loop
								// leaves, and sets the right edge exactly.
								if (mMoveLeft < realLeft) {
									mMoveLeft = realLeft;
									mMoveRight = realRight;
									try {
										sleep(MOVE_REST);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									postInvalidate();
								}
							} else {
								for (int i = 1; (i < moveCount)
										&& (mMoveLeft > realLeft); i++) {
									mMoveLeft -= MOVE_UNIT;
									mMoveRight -= MOVE_UNIT;
									try {
										sleep(MOVE_REST);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									postInvalidate();
								}
								if (mMoveLeft > realLeft) {
									mMoveLeft = realLeft;
									mMoveRight = realRight;
									try {
										sleep(MOVE_REST);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									postInvalidate();
								}
							}

						}

					}
					// Also runs when no tab names are set, so the flag is cleared and the message
					// is sent after every slide that gets this far.
					mIsMoving = false;
					mHandler.sendMessage(new Message());
				}
			}
		};
		updateThread.setPriority(Thread.MAX_PRIORITY);
		updateThread.start();
	}

	/**
	 * Created with the constructing thread's looper, so the label recolor and the listener call
	 * run on that thread after the slide. Only the current index is recolored and reported, and an
	 * index outside the tabs does nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			for (int i = 0; i < mTabTexts.length; i++) {
				if (i == mCurrentTabNumber) {
					mTabTexts[i].setTextColor(mSelectFontColor);
					mListener.scrollTabControl(i);
					break;
				}
			}
		}
	};

}
