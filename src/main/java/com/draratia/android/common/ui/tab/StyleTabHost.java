/*
 * Draws a tab bar into an ImageView and switches which tab's content view is shown. Tabs are added
 * with addTab and drawn in equal-width slots. Each draw paints a dark striped top, each tab's icon
 * and label, a translucent box behind the active tab, and a badge on tabs that hold a message. A
 * touch maps its x position to a slot, makes that slot the active tab, tells the StyleListener,
 * shows that tab's view and hides the rest, then redraws. setActiveTab, setMessage and setTabName
 * change only what is drawn.
 */
package com.draratia.android.common.ui.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;

import java.util.ArrayList;

public class StyleTabHost extends ImageView {

	// 标签列表
	private final ArrayList<StyleTab> mTabs;

	/**
	 * Shared by the top line, the stripes and the active-tab box; onDraw sets its color before
	 * each use.
	 */
	private final Paint mPaint;

	private final Paint mActiveTextPaint;

	private final Paint mInactiveTextPaint;

	private int mActiveTab;

	/**
	 * Resource id of the badge drawn over tabs that hold a message; it stays -1 until
	 * setNewMessageIcon is called.
	 */
	private int mNewMessageIcon = -1;

	private StyleListener mViewChangeListener;

	public StyleTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTabs = new ArrayList<StyleTab>();
		mPaint = new Paint();
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(Color.YELLOW);
		mPaint.setAntiAlias(true);

		mActiveTextPaint = new Paint();
		mActiveTextPaint.setTextAlign(Align.CENTER);
		mActiveTextPaint
				.setTextSize(UIUtils.dip2Px(this.getContext(), 12.0f));

		mActiveTextPaint.setColor(Color.WHITE);
		mActiveTextPaint.setAntiAlias(true);
		mInactiveTextPaint = new Paint();
		mInactiveTextPaint.setTextAlign(Align.CENTER);
		mInactiveTextPaint.setTextSize(UIUtils.dip2Px(this.getContext(), 12.0f));
		mInactiveTextPaint.setColor(0xFF999999);
		mInactiveTextPaint.setAntiAlias(true);

		mActiveTab = 0;
	}

	public void setNewMessageIcon(int icon) {
		mNewMessageIcon = icon;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 获取绘制区域
		Rect rect = new Rect();
		// The slot width is the drawing rect's right edge divided by the tab count, using 1 when
		// the list is empty so nothing divides by zero.
		this.getDrawingRect(rect);

		// tab按钮大小
		int singleTabWidth = rect.right
				/ (mTabs.size() != 0 ? mTabs.size() : 1);

		// 填充黑色背景
		canvas.drawColor(Color.BLACK);

		// 顶部拉丝条
		mPaint.setColor(0xFF434343);
		mPaint.setAntiAlias(true);
		canvas.drawLine(rect.left, rect.top + 1, rect.right, rect.top + 1,
				mPaint);
		// Twenty-four one-pixel rows below the top edge fade from grey 46 down to 23, which gives
		// the striped top.
		int tColor = 46;
		for (int i = 0; i < 24; i++) {
			mPaint.setARGB(255, tColor, tColor, tColor);
			canvas.drawRect(rect.left, rect.top + i + 1, rect.right, rect.top
					+ i + 2, mPaint);
			tColor--;
		}

		// draw tab group bg
		for (int i = 0; i < mTabs.size(); i++) {
			StyleTab tabMember = mTabs.get(i);
			// Both icons are decoded from resources on every draw, and the active icon's size
			// places whichever one is drawn.
			Bitmap activeBitmap = BitmapFactory.decodeResource(
					this.getResources(), tabMember.getActiveIconId());
			Bitmap inactiveBitmap = BitmapFactory.decodeResource(
					this.getResources(), tabMember.getInactiveIconId());
			int iconWidth = activeBitmap.getWidth();
			int iconHeight = activeBitmap.getHeight();

			Bitmap coloredBp = Bitmap.createBitmap(iconWidth, iconHeight,
					Config.ARGB_8888);
			Paint overPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			overPaint.setAntiAlias(true);
			Canvas colorCanvas = new Canvas();
			colorCanvas.setBitmap(coloredBp);
			if (mActiveTab == i) {
				overPaint.setShader(new LinearGradient(0, 0, iconWidth,
						iconHeight, 0xFFFFFFFF, 0xFF54C7E1, TileMode.CLAMP));
			} else {
				overPaint.setShader(new LinearGradient(0, 0, iconWidth,
						iconHeight, 0xFFA2A2A2, 0xFF5F5F5F, TileMode.CLAMP));
			}
			colorCanvas.drawRect(0, 0, iconWidth, iconHeight, overPaint);
			// Centers the icon in its slot, so a slot of 120 and an icon of 48 give 120 * i + 36.
			int tabImgX = singleTabWidth * i
					+ (singleTabWidth / 2 - iconWidth / 2);
			if (mActiveTab == i) {
				mPaint.setARGB(0x25, 0xFF, 0xFF, 0xFF);
				mPaint.setAntiAlias(true);
				// A translucent white box with 5 px corners, inset 4 px at the left and top and 2
				// px at the right and bottom.
				RectF rectF = new RectF(rect.left + singleTabWidth * i + 4,
						rect.top + 4, rect.left + (i + 1) * singleTabWidth - 2,
						rect.bottom - 2);

				canvas.drawRoundRect(rectF, 5, 5, mPaint);
				canvas.drawBitmap(activeBitmap, tabImgX, rect.top + 5, null);
				// The CENTER text alignment centers the label on the slot, with its baseline 2 px
				// above the bottom.
				canvas.drawText(tabMember.getText(), singleTabWidth * i
						+ singleTabWidth / 2, rect.bottom - 2,
						mActiveTextPaint);
			} else {
				canvas.drawBitmap(inactiveBitmap, tabImgX, rect.top + 5, null);
				canvas.drawText(tabMember.getText(), singleTabWidth * i
						+ singleTabWidth / 2, rect.bottom - 2,
						mInactiveTextPaint);
			}
			// detect message coming
			if (!StringUtils.isEmpty(tabMember.getmMessage())) {
				Bitmap messageBitmap = BitmapFactory.decodeResource(
						this.getResources(), mNewMessageIcon);
				// The badge sits a fifth of the height down and five eighths across the slot, so a
				// slot of 120 and a height of 100 put it at 120 * i + 75, 20.
				int top = rect.bottom / 5;
				int left = singleTabWidth * i + singleTabWidth * 5 / 8;
				canvas.drawBitmap(messageBitmap, left, top, null);
			}
		}
	}

	// 触屏处理事件
	public boolean onTouchEvent(MotionEvent event) {
		// Runs for every touch event, moves included, so dragging across the bar switches tabs as
		// the finger passes.
		Rect rect = new Rect();
		this.getDrawingRect(rect);
		// The slot width comes from integer division before the float conversion, so 320 px over 3
		// tabs gives 106. An x of 319 then maps to 3 before the clamp takes it to 2.
		float sglTab = rect.right / (mTabs.size() != 0 ? mTabs.size() : 1);
		// Subtracting the fractional part floors the value; the pixels past the last whole slot
		// belong to the last tab.
		int currentTab = Math.min((int) (event.getX() / sglTab - (event.getX() / sglTab % 1)),
				mTabs.size() - 1);
		// With no tabs the clamp yields -1, which is stored and passed to the listener. The
		// listener hears the new index before any view changes visibility.
		mActiveTab = currentTab;

		if (this.mViewChangeListener != null) {
			this.mViewChangeListener.sendVisableId(currentTab);
		}

		// Only the active tab's view stays visible; the rest go GONE and take no layout space.
		for (int i = 0; i < mTabs.size(); i++) {
			View view = mTabs.get(i).getView();
			if (i == mActiveTab)
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
		}
		this.invalidate();

		return super.onTouchEvent(event);
	}

	public void setMessage(int tab, String message) {
		// An index at or past the end is ignored, yet the view still redraws. The badge is drawn
		// only while StringUtils.isEmpty reports the message as not empty.
		if (tab < mTabs.size()) {
			StyleTab tabMemeber = mTabs.get(tab);
			tabMemeber.setmMessage(message);
		}
		this.invalidate();
	}

	// 添加标签
	public void addTab(StyleTab tab) {
		// Nothing is redrawn here, so the new tab appears on the next draw.
		mTabs.add(tab);
	}

	// 设置标签名称
	public void setTabName(String name, int tabNumb) {
		int sumTab = mTabs.size();
		if (tabNumb < sumTab) {
			StyleTab tab = mTabs.get(tabNumb);
			// Writes the protected field directly, because StyleTab has no setter for its text.
			tab.mText = name;
			this.invalidate();
		}
	}

	// 设置激活的标签
	public void setActiveTab(int tab) {
		// Only moves the highlight; unlike a touch, it neither toggles tab views nor calls the
		// listener.
		mActiveTab = tab;
		this.invalidate();
	}

	// 设置改变标签监听
	public void setListener(StyleListener mViewChangeListener) {
		this.mViewChangeListener = mViewChangeListener;
	}

}
