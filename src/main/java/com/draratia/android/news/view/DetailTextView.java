package com.draratia.android.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The body text of a detail page.
 */
public class DetailTextView extends TextView {

	public DetailTextView(Context context) {
		super(context);
	}

	/**
	 * This is the constructor that XML inflation calls.
	 */
	public DetailTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
