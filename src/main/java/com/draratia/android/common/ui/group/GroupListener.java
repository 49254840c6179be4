package com.draratia.android.common.ui.group;

/**
 * id is an index into the stubs passed to GroupHelperWhite.init.
 */
public interface GroupListener {
	/**
	 * Called with the index of the tab to show.
	 */
	public void sendVisableId(int id);
}
