package com.draratia.android.common.ui.group;

/**
 * One tab in GroupTabHostWhite: label, active and inactive icon resources, and a message that,
 * when not empty, makes the host draw the new-message badge.
 */
public class GroupTab {
	/**
	 * Set once in the constructor; only the message changes later.
	 */
	protected String mText;
	protected int mActiveIconId;
	protected int mInactiveIconId;
	protected String mMessage;

	public GroupTab(String text, int activeIconId, int inactiveIconId) {
		this.mText = text;
		this.mActiveIconId = activeIconId;
		this.mInactiveIconId = inactiveIconId;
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
	public String getMessage() {
		return mMessage;
	}
	/**
	 * Pass null or an empty string to clear the badge.
	 */
	public void setMessage(String message) {
		this.mMessage = message;
	}
}
