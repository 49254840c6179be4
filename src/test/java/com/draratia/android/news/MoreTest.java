/*
 * Walks the More tab of the running app: its fixed option rows, the gallery of sister apps and the
 * server-provided list of more apps. It also covers the settings, feedback and recommended-apps
 * screens that the tab opens. moreApps and rowText read rows as the tab lays them out.
 * StubServer.set changes what the server returns between app starts, which shows when the app
 * fetches its list again.
 */
package com.draratia.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.news.activity.FeedbackActivity;
import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.activity.MoreActivity;
import com.draratia.android.news.activity.RecommendListActivity;
import com.draratia.android.news.activity.SettingActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The More tab (issue [G]): options, sister apps, more apps, settings, feedback, recommended apps. */
public class MoreTest extends AppTestBase {

	/** Touches the fourth slot of the tab bar, as the user does, and gives the More tab. */
	static String rowText(ViewGroup list, int i) {
		// Returns the text of the first child of row i of the given layout.
		return text(((ViewGroup) list.getChildAt(i)).getChildAt(0));
	}

	/**
	 * Shows the More tab, waits until the more-apps layout has exactly rows children, then returns
	 * it.
	 */
	private ViewGroup moreApps(MainActivity main, int rows) throws Exception {
		ViewGroup apps = showTab(main, 3).findViewById(R.id.more_more_app_layout);
		waitUntil(() -> apps.getChildCount() == rows);
		return apps;
	}

	@Test
	public void moreTabShowsOptionsSisterAppsAndCachedServerApps() throws Exception {
		MainActivity main = startApp();
		MoreActivity more = showTab(main, 3);
		ViewGroup options = more.findViewById(R.id.more_standard_option_layout);
		assertEquals(3, childCount(options));
		assertEquals("设置", rowText(options, 0));
		assertEquals("检查更新", rowText(options, 2));
		// Five sister apps (all but this one), three a page.
		assertEquals(2, ((Gallery) more.findViewById(R.id.app_gallery)).getAdapter().getCount());
		assertEquals(View.VISIBLE, more.findViewById(R.id.dot_indicator).getVisibility());
		// The stand-in's apps but this one; no recommended row outside China.
		ViewGroup apps = moreApps(main, 3);
		assertEquals("新房", rowText(apps, 0));
		assertEquals("二手房", rowText(apps, 2));
		apps.getChildAt(1).performClick();
		Intent run = shadowOf(app).getNextStartedActivity();
		// Clicking an app row starts an intent whose data is that app's download URL.
		assertEquals("http://www.apps.example/app/android/Rent.apk", run.getDataString());

		// The list is fetched again when it was never checked, then kept for 72 hours.
		StubServer.set("more_apps", "[{\"name\":\"agency\",\"verbose_name\":\"经纪人\"}]");
		assertEquals("经纪人", rowText(moreApps(startApp(), 1), 0));
		StubServer.set("more_apps", "[{\"name\":\"diary\",\"verbose_name\":\"日记\"}]");
		// The third start still shows the list fetched by the second start, even though the server
		// now serves a different one.
		assertEquals("经纪人", rowText(moreApps(startApp(), 1), 0));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void recommendedAppsRowOpensTheRecommendedList() throws Exception {
		// With the zh-rCN qualifier, a fourth row follows the server's three.
		ViewGroup apps = moreApps(startApp(), 4);
		assertEquals("更多推荐应用", rowText(apps, 3));
		apps.getChildAt(3).performClick();
		RecommendListActivity list = startNextActivity();
		// Opening the list must end with its progress bar hidden and no toast shown.
		assertEquals(View.GONE, list.findViewById(R.id.progressbar).getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingChangedIsWhatTheAppReads() throws Exception {
		MainActivity main = startApp();
		showTab(main, 3).<ViewGroup>findViewById(R.id.more_standard_option_layout).getChildAt(0).performClick();
		SettingActivity setting = startNextActivity();
		ListView list = setting.getListView();
		waitUntil(() -> list.getAdapter() != null);
		Adapter prefs = list.getAdapter();
		// Clicks the preference whose key is remove_cache, wherever it sits in the adapter.
		for (int i = 0; i < prefs.getCount(); i++) {
			if ("remove_cache".equals(((Preference) prefs.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		// Leaving the app now clears the picture cache.
		File pic = new File(GraphManager.FILE_FOLDER_PATH, "p.png");
		pic.getParentFile().mkdirs();
		assertTrue(pic.createNewFile());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !pic.exists());
	}

	@Test
	public void questionSentShowsInTheListWithAnswersAndEmptyIsRefused() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
		showTab(startApp(), 3).<ViewGroup>findViewById(R.id.more_standard_option_layout).getChildAt(1).performClick();
		FeedbackActivity feedback = startNextActivity();
		ListView list = feedback.findViewById(R.id.feedbackList);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		TextView submit = feedback.findViewById(R.id.feedback_submit);
		EditText question = feedback.findViewById(R.id.feedbackarea);
		// A contact alone is no question: submit stays off.
		((EditText) feedback.findViewById(R.id.contact)).setText("13800000000");
		// Typing a character and then clearing it fires the text-change handling with an empty
		// question, so submit is disabled and drawn light gray.
		question.setText("x");
		question.setText("");
		assertFalse(submit.isEnabled());
		assertEquals(Color.LTGRAY, submit.getCurrentTextColor());

		question.setText("希望增加夜间模式");
		// Any question text turns the submit label white.
		assertEquals(Color.WHITE, submit.getCurrentTextColor());
		submit.performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("提交成功，感谢您的意见", ShadowToast.getTextOfLatestToast());
		// After a successful submit, the list reloads with two entries and the question box is
		// emptied.
		assertEquals("", question.getText().toString());
		// Newest first: the new question, unanswered, then the earlier one with its answer.
		assertTrue(row(list, 0, R.id.feedback_question_textview).startsWith("希望增加夜间模式 contact: 13800000000"));
		assertEquals("暂无回复", row(list, 0, R.id.feedback_answer_textview));
		assertTrue(row(list, 1, R.id.feedback_answer_textview).startsWith("在本地页面点击城市名即可切换。"));
	}

	private static String row(ListView list, int i, int id) {
		// Builds row i afresh from the adapter, with no view to reuse, and reads the text of the
		// view with the given id.
		return text(list.getAdapter().getView(i, null, list).findViewById(id));
	}

	@Test
	public void serverAppWithoutIconOrMarketAndAnOpenParenthesisIsListed() throws Exception {
		// An app given only name, verbose_name and url, with no icon or market fields; its name
		// has an unclosed parenthesis and must show unchanged.
		StubServer.set("more_apps", "[{\"name\":\"agency\",\"verbose_name\":\"经纪人 (Beta\","
				+ "\"url\":\"http://www.apps.example/app/android/Agency.apk\"}]");
		ViewGroup apps = moreApps(startApp(), 1);
		assertEquals("经纪人 (Beta", rowText(apps, 0));
	}
}
