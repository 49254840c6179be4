/*
 * Builds a vertical list of row views from a list of maps, without an AdapterView. A private
 * BaseAdapter acts only as a row factory: bindData asks it for each row and adds the rows as
 * children. A row's background depends on its position (head, centre or end). Each row shows a
 * bold name, an optional icon decoded from bytes and an optional arrow on the right. The
 * background drawables, the arrow flag and the click listener are read when the rows are built, so
 * set them before setListDataAndEvent. Every row's view id is its position, and all rows share one
 * click listener that can tell them apart by that id.
 */
package com.draratia.android.common.ui.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;

import java.util.List;
import java.util.Map;

public class ShowListLinearLayout extends LinearLayout {

	/**
	 * Row map key for a byte[] holding the encoded icon image.
	 */
	public static final String KEY_HEAD_IMAGE = "head_image";
	public static final String KEY_NAME = "name";
    /**
     * Row map key for a String; when it is non-empty it is appended to the name in parentheses.
     */
    public static final String KEY_NAME_DETAIL = "name_detail";
    /**
     * Row map key for a String; the value "true" (any case) turns the row text red.
     */
    public static final String KEY_NAME_BRIGHT = "name_bright";
	/**
	 * The centre background is kept as a resource id and resolved once per middle row; the head
	 * and end drawables are resolved once in setListBackgroundPicture.
	 */
	private int centerId;
	private Drawable headDrawable;
	private Drawable endDrawable;
	/**
	 * Converted from dp to px in init; mRightPadding is used as raw px.
	 */
	private float mLeftPadding = 10f;
	private float mRightPadding = 10f;

	private OnClickListener onClickListener = null;

	private Context context;
	private RoundRectangleListAdapter adapter;
	private int sideGoDrawableId;
	private boolean showSideGoPic = false;

	public ShowListLinearLayout(Context context) {
		super(context);
		this.context = context;
		this.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		init();
	}

	public ShowListLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Runs once per constructor, so mLeftPadding is converted from dp exactly once per instance.
	 */
	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
        mLeftPadding = UIUtils.dip2Px(context, mLeftPadding);
	}

	/**
	 * sideGoId is only stored here; the arrow appears only if setShowSideGopic(true) was called
	 * before the rows are built.
	 */
	public void setListBackgroundPicture(int headBgId, int centerBgId, int endBgId, int sideGoId) {
		headDrawable = context.getResources().getDrawable(headBgId);
		centerId = centerBgId;
		endDrawable = context.getResources().getDrawable(endBgId);

        sideGoDrawableId = sideGoId;
	}

	private void setListData(List<Map<String, Object>> listData) {
		adapter = new RoundRectangleListAdapter(context, listData);
		this.setAdapter(adapter);
	}

	public void setListDataAndEvent(List<Map<String, Object>> listData,
			OnClickListener onClickListener) {
		// The listener must be stored before setListData, because bindData attaches it to each row
		// it creates.
		this.onClickListener = onClickListener;
		this.setListData(listData);
	}

	private void setAdapter(RoundRectangleListAdapter adapter) {
		this.adapter = adapter;
		bindData();
	}

	private void bindData() {

		int adapterSize = adapter.getCount();
		// Clearing first means a second data call replaces the rows instead of appending to them.
		this.removeAllViews();
		for (int i = 0; i < adapterSize; i++) {
			// Each row is built fresh, with a null convertView and a null parent.
			View v = adapter.getView(i, null, null);
			v.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			// The row id equals its position, which is how the shared click listener identifies
			// the row.
			v.setId(i);
			v.setOnClickListener(onClickListener);
			this.addView(v, i);
		}
	}

	public boolean isShowSideGopic() {
		return showSideGoPic;
	}

	public void setShowSideGopic(boolean showSideGopic) {
		this.showSideGoPic = showSideGopic;
	}

	private class RoundRectangleListAdapter extends BaseAdapter {

		private List<Map<String, Object>> data = null;
		private Context context;

		public RoundRectangleListAdapter(Context context,
				List<Map<String, Object>> data) {
			this.data = data;
			this.context = context;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout baseRelativeLayout = new RelativeLayout(context);
			// A one-row list gets only the head background; a two-row list gets head and end, with
			// no centre row.
			if (position == 0) {
				baseRelativeLayout.setBackgroundDrawable(headDrawable);
			} else if (position == data.size() - 1) {
				baseRelativeLayout.setBackgroundDrawable(endDrawable);
			} else {
				baseRelativeLayout.setBackgroundDrawable(context.getResources().getDrawable(centerId));
			}
			baseRelativeLayout.setPadding(3, 0, 3, 0);
			
			TextView tv = new TextView(context);

            String nameBright = (String) data.get(position).get(KEY_NAME_BRIGHT);
            // A row is highlighted only when KEY_NAME_BRIGHT holds "true" (case ignored).
            if (nameBright != null && "true".equalsIgnoreCase(nameBright)) {
                tv.setTextColor(Color.RED); //点亮的颜色
            } else {
                tv.setTextColor(Color.BLACK);
            }
			tv.setTextSize(18f);
			tv.setPadding((int) mLeftPadding, 0, 10, 0);
           String nameStr = (String) data.get(position).get(KEY_NAME);
           String nameDetailStr = (String) data.get(position).get(KEY_NAME_DETAIL);
            if(!StringUtils.isEmpty(nameDetailStr)){
                nameStr = nameStr+" ("+nameDetailStr+")";
            }
           //对name字符串做特殊处理
            int indexStart = nameStr.indexOf("(");
            // For name "Room" with detail "3", nameStr is "Room (3)", indexStart is 5 and indexEnd
            // is 7, so the spans cover "(3)".
            int indexEnd = nameStr.indexOf(")", indexStart);
           SpannableStringBuilder style = new SpannableStringBuilder(nameStr);
           // The whole name is bold, including any red bracketed part.
           style.setSpan(new StyleSpan(Typeface.BOLD),0, style.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
           // The first "(" through the first ")" after it is drawn in red at size 14; a "(" with no
           // ")" after it is left plain.
           if(indexStart>=0 && indexEnd>indexStart){
               style.setSpan(new ForegroundColorSpan(Color.RED), indexStart, indexEnd+1,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // AbsoluteSizeSpan(int) takes pixels, so the bracketed part is 14 px while the
                // rest of the text stays 18 sp.
                style.setSpan(new AbsoluteSizeSpan(14), indexStart,indexEnd+1,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            tv.setTextSize(18f);
			tv.setPadding((int) mLeftPadding, 0, 10, 0);
			tv.setText(style);
            baseRelativeLayout.setGravity(Gravity.CENTER_VERTICAL);
			baseRelativeLayout.addView(tv);
			byte[] iconByte = (byte[]) data.get(position).get(KEY_HEAD_IMAGE);
			if (iconByte != null) {
				// If decoding fails, decodeByteArray returns null and getWidth throws; the empty
				// catch then leaves the row with text only.
				try {
					ImageView iconImg = new ImageView(context);
					Bitmap bMap = BitmapFactory.decodeByteArray(iconByte, 0,
							iconByte.length);

					int width = bMap.getWidth();
					int height = bMap.getHeight();
					float newWidth = UIUtils.dip2Px(context, 28f);
					float newHeight = UIUtils.dip2Px(context, 28f);

					// The icon is stretched to a 28 dp square whatever its aspect ratio; e.g.
					// 112x56 at density 2 scales by 0.5 and 1.
					float scaleWidth = newWidth / width;
					float scaleHeight = newHeight / height;

					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap resizedBitmap = Bitmap.createBitmap(bMap, 0, 0,
							width, height, matrix, true);

					iconImg.setImageBitmap(resizedBitmap);
					iconImg.setScaleType(ImageView.ScaleType.CENTER);
					iconImg.setPadding((int) mLeftPadding, 0, 0, 0);
					baseRelativeLayout.addView(iconImg);
					
					// Moves the text right past the icon: with 20 px padding and a 56 px icon, the
					// left padding becomes 20 + 56 + 15 = 91.
					int pLeft = tv.getPaddingLeft() + resizedBitmap.getWidth() + ((int) mLeftPadding) * 3 / 4;
					int pTop = tv.getPaddingTop();
					int pRight = tv.getPaddingRight();
					int pBottom = tv.getPaddingBottom();
					tv.setPadding(pLeft, pTop, pRight, pBottom);
				} catch (Exception e) {

				}
			}

            if (isShowSideGopic()) {
                ImageView view = new ImageView(context);
                view.setImageResource(sideGoDrawableId);

                // Pinned to the row's right edge; the vertical padding values are raw px.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                view.setLayoutParams(params);

                view.setPadding(0, 8, (int) mRightPadding, 5);

                baseRelativeLayout.addView(view);
            }

			return baseRelativeLayout;
		}

	}
}
