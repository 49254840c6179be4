/*
 * Callback through which StyleTabHost reports the tab index picked by touch.
 */
package com.draratia.android.common.ui.tab;

public interface StyleListener{
	public void sendVisableId(int id);
}
