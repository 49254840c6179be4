/*
 * Runs start-up work once, in a fixed order, before any tab exists, then hands four tab stubs to
 * GroupHelperWhite with this activity as the listener. Back never exits directly: a confirm dialog
 * comes first, and only on confirm is the picture folder emptied (when the remove-cache setting is
 * on) before the activity finishes.
 */
package com.draratia.android.news.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.draratia.android.common.FeedbackHelper;
import com.draratia.android.common.app.AbsActivityGroup;
import com.draratia.android.common.app.NotifyService;
import com.draratia.android.common.ui.group.GroupHelperWhite;
import com.draratia.android.common.ui.group.GroupStub;
import com.draratia.android.common.ui.group.GroupTabHostWhite;
import com.draratia.android.news.GraphManager;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.db.BaseDB;

import java.io.File;

/**
 * The app's start: the tab host of Recent, Local, Guide and More, after the start-up work
 * (database and default cities, picture folder, update service, feedback reply check).
 */
public class MainActivity extends AbsActivityGroup implements GroupHelperWhite.TabWhiteListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already in place while the base class's
		// onCreate runs.
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which would otherwise throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);

		BaseDB db = BaseDB.getInstance();
		db.openDB(this);
		db.updateDB();
		GraphManager.saveNoMedia();
		startService(new Intent(this, NotifyService.class));
		FeedbackHelper.getFeedBackPrompt(News.APPCONTEXT, this);

		GroupTabHostWhite tabHost = (GroupTabHostWhite) findViewById(R.id.tab_host);
		// Each stub pairs a label, the selected and unselected icons, and the activity shown for
		// that tab; the array order is the order in which the stubs reach the host.
		GroupStub[] stubs = {
			new GroupStub(getString(R.string.recent_tab), R.drawable.home_icon_on,
					R.drawable.home_icon_off, RecentActivity.class),
			new GroupStub(getString(R.string.local_tab), R.drawable.local_icon_on,
					R.drawable.local_icon_off, LocalActivity.class),
			new GroupStub(getString(R.string.guide_tab), R.drawable.guide_icon_on,
					R.drawable.guide_icon_off, GuideActivity.class),
			new GroupStub(getString(R.string.more_tab), R.drawable.more_icon_on,
					R.drawable.more_icon_off, MoreActivity.class),
		};
		GroupHelperWhite.init(this, (LinearLayout) findViewById(R.id.container), tabHost, stubs, this);
		tabHost.setSelectedBitmap(R.drawable.post_bg_press);
		tabHost.setNewMessageIcon(R.drawable.new_message_icon);
		tabHost.fireTabChanged();
	}

	/**
	 * The tab host keeps the current tab itself.
	 */
	public void setCurrentTabId(int index) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back is handled here; every other key keeps the base behaviour.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back is always consumed by returning true, whatever the dialog's outcome; Cancel has no
		// listener, so it only closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.info_confirm_to_exit)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (News.getRemoveCache(MainActivity.this)) {
							removePictureCache();
						}
						finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
		return true;
	}

	/**
	 * listFiles gives null when the folder is missing or can't be listed, hence the check. Only
	 * direct children are deleted, a sub-folder only when it is empty, and the result of each
	 * delete is not looked at.
	 */
	private void removePictureCache() {
		File[] files = new File(GraphManager.FILE_FOLDER_PATH).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
