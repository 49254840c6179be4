/*
 * Draws a centred row of filled circles, one per page, with the dot at the current position in a
 * second colour. Radius, spacing and both colours come from the view's XML attributes and fall
 * back to library resources. setSize changes the count and asks for a new measure, while
 * setCurrentPos only redraws.
 */
package com.draratia.android.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.draratia.android.more.R;

/**
 * A row of page dots; the current page's dot has its own colour.
 */
public class DotIndicatorView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mSpacing;
	private final int mDotColor;
	private final int mCurrentColor;
	private int mSize;
	private int mCurrentPos;

	public DotIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotIndicatorView);
		mRadius = a.getDimension(R.styleable.DotIndicatorView_dotRadius,
				getResources().getDimension(R.dimen.ssl_dot_radius));
		mSpacing = a.getDimension(R.styleable.DotIndicatorView_spacing,
				getResources().getDimension(R.dimen.ssl_dot_spacing));
		mDotColor = a.getColor(R.styleable.DotIndicatorView_dotColor,
				getResources().getColor(R.color.ssl_dot_color));
		mCurrentColor = a.getColor(R.styleable.DotIndicatorView_currentColor,
				getResources().getColor(R.color.ssl_dot_current_color));
		a.recycle();
	}

	public void setSize(int size) {
		mSize = size;
		requestLayout();
		invalidate();
	}

	public void setCurrentPos(int pos) {
		mCurrentPos = pos;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Content width is one diameter per dot plus one gap between each pair of neighbours. For
		// example, 4 dots of radius 3 with spacing 5 give 24 + 15 = 39 pixels before padding. The
		// max keeps zero dots at zero width instead of a negative gap count.
		int width = (int) (mSize * 2 * mRadius + Math.max(0, mSize - 1) * mSpacing) + getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = mSize * 2 * mRadius + Math.max(0, mSize - 1) * mSpacing;
		// Starts at the centre of the first dot, so the whole row sits in the middle of the view's
		// width.
		float x = (getWidth() - total) / 2 + mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mSize; i++) {
			// A current position outside 0 to size-1 leaves every dot in the plain colour.
			mPaint.setColor(i == mCurrentPos ? mCurrentColor : mDotColor);
			canvas.drawCircle(x, y, mRadius, mPaint);
			x += 2 * mRadius + mSpacing;
		}
	}
}
