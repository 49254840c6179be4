/*
 * Supplies MoreHelper, through the MoreContext callbacks, with its context, backgrounds, entry
 * strings and the indices of the feedback and update entries, and takes clicks on those entries in
 * mOptionListener. onCreate builds the helper before anything uses it and asks for the more-apps
 * list with mAddMoreHandler, whose message then adds those apps. onResume fills the option list
 * again each time the tab comes back.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.MoreContext;
import com.draratia.android.common.MoreHelper;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.news.News;
import com.draratia.android.news.R;

/**
 * The More tab: MoreHelper's content with the option list (settings, feedback, update check),
 * the sister apps and the server's more-apps list.
 */
public class MoreActivity extends AbsActivity implements MoreContext {
	private static final int ENTRY_SETTING = 0;
	private static final int ENTRY_FEEDBACK = 1;
	private static final int ENTRY_UPDATE = 2;

	private MoreHelper mMoreHelper;

	/**
	 * Created on the main thread, so addMoreApp runs there; the message's contents are not read,
	 * and any message adds the apps.
	 */
	private final Handler mAddMoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mMoreHelper.addMoreApp();
		}
	};

	private final View.OnClickListener mOptionListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The clicked view's id is compared with the entry indices, so each option row's id
			// must equal its place in more_setting_array; any other id does nothing.
			switch (v.getId()) {
			case ENTRY_SETTING:
				startActivity(new Intent(MoreActivity.this, SettingActivity.class));
				break;
			case ENTRY_FEEDBACK:
				startActivity(new Intent(MoreActivity.this, FeedbackActivity.class));
				break;
			case ENTRY_UPDATE:
				mMoreHelper.updateCheck2();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		mMoreHelper = new MoreHelper(this, true);
		((LinearLayout) findViewById(R.id.more_activity_layout)).addView(mMoreHelper.getContentView());
		mMoreHelper.setupBuiltinList();
		mMoreHelper.getMoreApp(mAddMoreHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The marks change after a visit to feedback or an update check.
		mMoreHelper.getListLayout().setListDataAndEvent(mMoreHelper.getStandardOptionSource(),
				mOptionListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}

	public AppContext getAppContext() {
		return News.APPCONTEXT;
	}

	public Class<?> getmRecommendListActivityClass() {
		return RecommendListActivity.class;
	}

	public int getListHeadBackground() {
		return R.drawable.head_linearlayout_background;
	}

	public int getListCenterBackground() {
		return R.drawable.center_linearlayout_background;
	}

	public int getListEndBackground() {
		return R.drawable.end_linearlayout_background;
	}

	public int getListArrowBackground() {
		return R.drawable.side_go;
	}

	public String[] getListEntries() {
		return getResources().getStringArray(R.array.more_setting_array);
	}

	/**
	 * These indices must agree with the switch in mOptionListener and with the order of
	 * more_setting_array.
	 */
	public int getFeedbackEntryIndex() {
		return ENTRY_FEEDBACK;
	}

	public boolean hasFeedbackNotify() {
		return FeedbackActivity.hasFeedbackNotify();
	}

	public int getUpdateEntryIndex() {
		return ENTRY_UPDATE;
	}

	/**
	 * The context argument is not used; the answer comes from the UpdateHelper singleton.
	 */
	public boolean getNeedUpdated(Context context) {
		return UpdateHelper.getInstance().isCurrentVersionOut();
	}

	public void notifyMainActivity() {
	}

	public String getPackage() {
		return getPackageName();
	}
}
