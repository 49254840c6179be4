/*
 * Holds one tab's label, its active and inactive icon resource ids, the view shown when the tab is
 * selected, and an optional message. StyleTabHost reads these to draw the tab and toggle its view,
 * and a non-empty message adds a badge.
 */
package com.draratia.android.common.ui.tab;

import android.view.View;

public class StyleTab {
	protected String mText;
	protected int mActiveIconId;
	protected int mInactiveIconId;
	protected View mView;
	protected String mMessage; 
	public StyleTab(String text, int activeIconId, int inactiveIconId, View view) {
		this.mText=text;
		this.mActiveIconId=activeIconId;
		this.mInactiveIconId=inactiveIconId;
		this.mView=view;
	}
	public int getActiveIconId() {
		return mActiveIconId;
	}
	public int getInactiveIconId() {
		return mInactiveIconId;
	}
	public String getText() {
		return mText;
	}
	public View getView() {
		return mView;
	}
	public String getmMessage() {
		return mMessage;
	}
	public void setmMessage(String message) {
		this.mMessage = message;
	}
}
