/*
 * Describes a tab and adds the Activity class that GroupHelperWhite starts when this tab is
 * chosen; text and icon ids are stored by GroupTab.
 */
package com.draratia.android.common.ui.group;

import android.app.Activity;

public class GroupStub extends GroupTab {
	protected Class<? extends Activity> mActivityClass;
	public GroupStub(String text, int activeIconId, int inactiveIconId,
			Class<? extends Activity> activityClass) {
		super(text, activeIconId, inactiveIconId);
		mActivityClass = activityClass;
	}
	public Class<? extends Activity> getActivityClass(){
		return mActivityClass;
	}
}
