/*
 * Connects a GroupTabHostWhite tab bar to an ActivityGroup. init adds one tab per stub, in array
 * order. It then installs a listener that takes the chosen index and replaces the container's
 * content with the decor view of that stub's activity, started under the id "subActivity"+index.
 * The listener also reports the index back. getActivityById looks up an activity by that same id.
 */
package com.draratia.android.common.ui.group;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;

public class GroupHelperWhite {
	public interface TabWhiteListener {
		/**
		 * Set Tab Id by Tab
		 */
		void setCurrentTabId(int index);
	}
	public static void init(final ActivityGroup activityGroup,final LinearLayout container,
			GroupTabHostWhite tabHost,final GroupStub[] stubs, final TabWhiteListener listener) {

		for (int i = 0; i < stubs.length; i++) {
			tabHost.addTab(new GroupTab(stubs[i].getText(),stubs[i].getActiveIconId(),
					stubs[i].getInactiveIconId()));
		}
		
		tabHost.setListener(new GroupListener(){
			public void sendVisableId(int id) {
				// Clearing the container first leaves only the newly chosen tab's view on screen.
				container.removeAllViews();
				// The id is used directly as an index into stubs, so it must lie within the array.
				Intent intent = new Intent(activityGroup, stubs[id].getActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Window window = activityGroup.getLocalActivityManager().startActivity(
						"subActivity"+id,intent);
				View subView = window.getDecorView();
		        container.addView(subView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		        listener.setCurrentTabId(id);
			}
			
		});
	}
	/**
	 * 
	 * @param ag ActivityGroup
	 * @param id id for sub activity
	 */
	public static Activity getActivityById(ActivityGroup ag,int id){
		return ag.getLocalActivityManager().getActivity("subActivity"+id);
	}
}
