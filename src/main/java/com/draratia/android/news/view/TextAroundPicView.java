package com.draratia.android.news.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.News;
import com.draratia.android.news.thread.LoaderDetailImageThread;

/**
 * The body of a news detail: the item's picture, loaded through the detail picture cache, above
 * the text; a tap on the picture goes to the listener.
 */
public class TextAroundPicView extends LinearLayout {
	private final ImageView mPicView;
	private final DetailTextView mBodyText;

	public interface TextAroundImageClickListener {
		void clickTextAroundImage();
	}

	public TextAroundPicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mPicView = new ImageView(context);
		mPicView.setAdjustViewBounds(true);
		mPicView.setVisibility(View.GONE);
		addView(mPicView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mBodyText = new DetailTextView(context);
		// Opaque black: the alpha byte is ff.
		mBodyText.setTextColor(0xff000000);
		addView(mBodyText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTextAndPic(long id, String picUrl, String body,
			final TextAroundImageClickListener listener, int textSize, MyScrollView scrollView) {
		mBodyText.setTextSize(textSize);
		// The body comes as HTML paragraphs.
		mBodyText.setText(Html.fromHtml(body));
		// Hidden again on each call, so a reused view does not show the previous item's picture
		// while the new one loads.
		mPicView.setVisibility(View.GONE);
		// Pictures load only while the auto-load setting is on, as in the lists and guides.
		if (StringUtils.isEmpty(picUrl) || !News.getAutoLoadPic(getContext())) {
			return;
		}
		mPicView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.clickTextAroundImage();
			}
		});
		// The Handler is bound to the calling thread's Looper, so the result is handled on the UI
		// thread.
		new LoaderDetailImageThread(id, picUrl, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A null obj means no picture came back, and the picture stays hidden.
				if (msg.obj != null) {
					mPicView.setImageBitmap((Bitmap) msg.obj);
					mPicView.setVisibility(View.VISIBLE);
				}
			}
		}).start();
	}

	/**
	 * The same view as getBodyText.
	 */
	public DetailTextView getEditText() {
		return mBodyText;
	}

	public TextView getBodyText() {
		return mBodyText;
	}
}
