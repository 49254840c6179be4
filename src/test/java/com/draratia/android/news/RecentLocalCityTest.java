/*
 * Tests the Recent, Local and Guide tabs, the feedback prompt, and the city lists used to choose a
 * city. Tests that change what the server returns call StubServer.set before startApp, and the
 * others use the data it already holds. Lists are read through their HeaderViewListAdapter: footer
 * takes the last row, idle checks that row's text, and ids collects the item ids. pick taps a city
 * row and expects the city screen to finish, and comeBack then pauses and resumes MainActivity as
 * a returning screen would. The package-level helpers, storeHongKong, pick and the rest, are also
 * called from SearchFavoriteTest.
 */
package com.draratia.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.news.activity.FeedbackActivity;
import com.draratia.android.news.activity.GuideActivity;
import com.draratia.android.news.activity.LocalActivity;
import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.activity.ManualChoiceCityActivity;
import com.draratia.android.news.activity.NewsDetailActivity;
import com.draratia.android.news.activity.RecentActivity;
import com.draratia.android.news.adapter.DiaryAdapter;
import com.draratia.android.news.view.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Issue [B]: the Recent and Local tabs, and choosing the city. */
public class RecentLocalCityTest extends AppTestBase {

	@Test
	public void recentPagesChannelsRefreshesAndOpensAnItem() throws Exception {
		MainActivity main = startApp();
		final RecentActivity recent = showTab(main, 0);
		final ListView list = ((PullToRefreshListView) recent.findViewById(R.id.recent_list))
				.getAdapterView();
		// The footer view is fetched once and tapped again later. HeaderViewListAdapter.getView
		// returns the footer's own view for its position.
		View footer = footer(list);
		// A tap on load more while a load runs does nothing: each step waits for the load.
		waitUntil(() -> ids(list).length == 20 && idle(list, R.id.load_more));
		// The second page adds 5 items, for 25 in all, and its first item is 100021 at index 20.
		footer.performClick();
		waitUntil(() -> ids(list).length == 25);
		assertEquals(100021L, ids(list)[20]);
		// Pull to refresh starts again from the first page and replaces the list.
		recent.pullToRefresh(0);
		waitUntil(() -> ids(list).length == 20);

		// Switch to 楼市: its own items, its tab in the selected colour.
		ViewGroup upTab = (ViewGroup) recent.findViewById(R.id.uptab_gridview);
		// Child 1 of the tab grid is the 楼市 tab.
		upTab.getChildAt(1).performClick();
		// Waiting for idle as well as for three ids keeps the next tap from landing while a load
		// still runs.
		waitUntil(() -> ids(list).length == 3 && idle(list, R.id.load_more));
		assertEquals("[100101, 100102, 100103]", Arrays.toString(ids(list)));
		assertEquals(recent.getResources().getColor(R.color.recent_tab_select),
				((TextView) upTab.getChildAt(1)).getCurrentTextColor());
		assertEquals(recent.getResources().getColor(R.color.recent_tab_unselect),
				((TextView) upTab.getChildAt(0)).getCurrentTextColor());
		// The channel's end hides the load-more label.
		final View label = footer.findViewById(R.id.load_more);
		assertEquals(View.VISIBLE, label.getVisibility());
		// At the channel's end the tap loads nothing more: the label goes and the count stays 3.
		footer.performClick();
		waitUntil(() -> label.getVisibility() == View.GONE);
		assertEquals(3, ids(list).length);

		// Position 1 is the first item after the header. The id passed is 0, yet the intent
		// carries 100101, so the detail's id comes from the adapter and not from the click.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(100101L, intent.getLongExtra("id", 0));
		assertEquals("[100101, 100102, 100103]",
				Arrays.toString(intent.getLongArrayExtra("id_list")));
		// The launcher key tells the detail that Recent opened it.
		assertEquals("recent", intent.getStringExtra("detail_launcher_key"));
	}

	@Test
	public void feedbackPromptComesOnceAfterFiveStarts() throws Exception {
		// Five starts bring no prompt. The sixth start is the first to show it.
		for (int i = 0; i < 5; i++) {
			startApp();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		startApp();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.feed_back_info),
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// settle lets the click's work run before the started activity is checked.
		settle();
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The reset means the null check below only sees a dialog that the seventh start itself
		// raised.
		ShadowAlertDialog.reset();
		startApp();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void localShowsTheCityAndPagesAgainAfterAnotherCityIsChosen() throws Exception {
		MainActivity main = startApp();
		final LocalActivity local = showTab(main, 1);
		// The first visit opens the news city list by itself.
		ManualChoiceCityActivity cities = startNextActivity();
		// Flag 0 marks the news city list.
		assertEquals(0, cities.getIntent().getIntExtra("flag", -1));
		final ListView list = ((PullToRefreshListView) local.findViewById(R.id.local_list))
				.getAdapterView();
		// Local's footer uses its own text view id, recent_load_more_textview.
		waitUntil(() -> ids(list).length == 20 && idle(list, R.id.recent_load_more_textview));
		assertEquals(200001L, ids(list)[0]);
		// The load-more row is the adapter's last row: the next page, then the city's end.
		final ListAdapter adapter = wrapped(list);
		// The wrapped adapter's last row is the load-more row. List positions count the header
		// first, so position getCount() in the list lands on that row.
		list.performItemClick(null, adapter.getCount(), 0);
		waitUntil(() -> ids(list).length == 25 && idle(list, R.id.recent_load_more_textview));
		list.performItemClick(null, adapter.getCount(), 0);
		// 25 items, the header and the load-more row make 27 rows. Once the city's end is reached
		// the load-more row goes, leaving 26.
		waitUntil(() -> adapter.getCount() == 26);
		settle();

		// Choosing a city again through the button opens the same news city list, with flag 0.
		local.findViewById(R.id.city_button).performClick();
		cities = startNextActivity();
		assertEquals(0, cities.getIntent().getIntExtra("flag", -1));
		pick(cities, "上海");
		assertEquals("上海", News.getCurrentCity(app));
		// Local only reloads once the tab host comes back to the front, which is why the resume is
		// simulated.
		comeBack(main);
		waitUntil(() -> ids(list).length == 3 && ids(list)[0] == 200101L
				&& idle(list, R.id.recent_load_more_textview));
		assertEquals("上海", text(local.findViewById(R.id.city_button)));
		// Paging is on again for the new city: header, 3 items and the load-more row.
		assertEquals(5, adapter.getCount());
		list.performItemClick(null, adapter.getCount(), 0);
		// The same count rule holds for the new city: at its end the load-more row goes and 5 rows
		// become 4.
		waitUntil(() -> adapter.getCount() == 4);
	}

	@Test
	public void guideCityListShowsTheServersCitiesAndThePickReloadsTheGuideTab()
			throws Exception {
		// The server sends 北京, 上海, 杭州 in that order, so the city list must sort them itself.
		StubServer.set("diary_cities", "[{'city':'北京','pinyin':'beijing'},"
				+ "{'city':'上海','pinyin':'shanghai'},{'city':'杭州','pinyin':'hangzhou'}]");
		StubServer.set("guides", "[{'id':300901,'city':'上海','channel':'导购','title':'浦东导购',"
				+ "'pages':['<p>浦东</p>'],'datetime':'2012-03-15 20:00:00'}]");
		MainActivity main = startApp();
		final GuideActivity guide = showTab(main, 2);
		shadowOf(app).getNextStartedActivity(); // the list that the first visit opens by itself
		final DiaryAdapter diaries = (DiaryAdapter) wrapped(((PullToRefreshListView) guide
				.findViewById(R.id.diary_list)).getAdapterView());
		// 北京's first page is in before the city changes.
		waitUntil(() -> diaries.getListCount() == 20);
		guide.findViewById(R.id.change_city_button).performClick();
		ManualChoiceCityActivity cities = startNextActivity();
		// Flag 1 marks the diary city list that the Guide tab opens.
		assertEquals(1, cities.getIntent().getIntExtra("flag", -1));
		final ListView rows = (ListView) cities.findViewById(R.id.address_name_list);
		// The rows come out sorted by pinyin, each with its letter header: 北京, then 杭州, then 上海,
		// not the server's order.
		waitUntil(() -> rows(rows).equals("B北京 H杭州 S上海"));
		// The guide cities (flag 2) come from the server too: now 上海 alone has guides.
		waitUntil(() -> News.isCityContainsGuide("上海"));
		assertFalse(News.isCityContainsGuide("北京"));
		pick(cities, "上海");
		assertEquals("上海", News.getGuideCity(app));
		// The guide city is stored apart from the news city, which stays 北京.
		assertEquals("北京", News.getCurrentCity(app));

		comeBack(main);
		assertEquals("上海", text(guide.findViewById(R.id.change_city_button)));
		assertEquals(View.VISIBLE, guide.findViewById(R.id.uptab_gridview).getVisibility());
		// Once the guide city is 上海, the diary list reloads with that city's two diaries.
		waitUntil(() -> diaries.getListCount() == 2 && diaries.getId(0) == 400101L);
	}

	@Test
	public void aCityWithASpaceLoadsItsLocalNewsGuidesAndDiaries() throws Exception {
		storeHongKong();
		StubServer.set("guides", "[{'id':300901,'city':'Hong Kong','channel':'导购','title':'港岛导购',"
				+ "'pages':['<p>港岛</p>'],'datetime':'2012-03-15 20:00:00'}]");
		MainActivity main = startApp();
		LocalActivity local = showTab(main, 1);
		// This city's name contains a space. It must still reach the server and match the city
		// field of the news and diaries.
		pick(startNextActivity(), "Hong Kong");
		comeBack(main);
		ListView list = ((PullToRefreshListView) local.findViewById(R.id.local_list)).getAdapterView();
		waitUntil(() -> ids(list).length == 1 && ids(list)[0] == 200901L);

		GuideActivity guide = showTab(main, 2);
		// The Guide tab's first visit opens its own city list, as Local's did.
		ManualChoiceCityActivity cities = startNextActivity();
		waitUntil(() -> News.isCityContainsGuide("Hong Kong"));
		pick(cities, "Hong Kong");
		comeBack(main);
		DiaryAdapter diaries = (DiaryAdapter) wrapped(((PullToRefreshListView) guide
				.findViewById(R.id.diary_list)).getAdapterView());
		waitUntil(() -> diaries.getListCount() == 1 && diaries.getId(0) == 400901L);
		((ViewGroup) guide.findViewById(R.id.uptab_gridview)).getChildAt(1).performClick();
		ListAdapter guides = wrapped(((PullToRefreshListView) guide.findViewById(R.id.guide_list))
				.getAdapterView());
		waitUntil(() -> guides.getCount() > 0 && guides.getItemId(0) == 300901L);
	}

	// ---------------------------------------------------------------- helpers

	/** The stand-in's only city is Hong Kong, with one local news item and one diary of it. */
	static void storeHongKong() {
		// The same single-city list is served for both news cities and diary cities.
		String city = "[{'city':'Hong Kong','pinyin':'hongkong'}]";
		StubServer.set("news_cities", city);
		StubServer.set("diary_cities", city);
		StubServer.set("news", "[{'id':200901,'city':'Hong Kong','title':'港岛房价','digest':'港岛',"
				+ "'source':'新华网','datetime':'2012-03-15 20:00:00'}]");
		StubServer.set("diaries", "[{'id':400901,'city':'Hong Kong','title':'港岛房价','digest':'港岛',"
				+ "'date':'2012-03-15 20:00:00'}]");
	}

	/** The tab host comes back to the front (a screen started over it has finished). */
	static void comeBack(MainActivity main) {
		Instrumentation instrumentation =
				((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// MainActivity's onPause and then onResume run through the instrumentation, as they do
		// when a screen started over it finishes.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
	}

	static ListAdapter wrapped(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static View footer(ListView list) {
		ListAdapter all = list.getAdapter();
		// Asking for the view at the last position returns the footer's view.
		return all.getView(all.getCount() - 1, null, list);
	}

	/** The list's last row, with its text textId, offers to load more: no load runs. */
	static boolean idle(ListView list, int textId) {
		View row = footer(list);
		// While a load runs the text is something else, so matching the click_to_load_more string
		// means no load is in progress.
		return text(row.findViewById(textId)).equals(
				list.getContext().getString(R.string.click_to_load_more));
	}

	/** The news ids a list shows, in order. */
	private static long[] ids(ListView list) {
		ListAdapter adapter = wrapped(list);
		long[] ids = new long[adapter.getCount()];
		int n = 0;
		// The loop stops at the first row whose id is not positive, so a trailing row with no item
		// is left out and the array is cut to the n ids found.
		for (int i = 0; i < ids.length && adapter.getItemId(i) > 0; i++) {
			ids[n++] = adapter.getItemId(i);
		}
		return Arrays.copyOf(ids, n);
	}

	/** The city list's rows, each as its letter header and name. */
	private static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, and the pinyin view holds its
			// letter header.
			View row = list.getAdapter().getView(i, null, list);
			rows.append(i > 0 ? " " : "").append(text(row.findViewById(R.id.pinyin)))
					.append(text(row.findViewById(R.id.address_name)));
		}
		return rows.toString();
	}

	static void pick(ManualChoiceCityActivity cities, String city) throws Exception {
		ListView list = (ListView) cities.findViewById(R.id.address_name_list);
		// The test waits until the city is listed, because the list may load from the server after
		// the screen opens.
		waitUntil(() -> rows(list).contains(city));
		// Every row whose name matches is tapped, and the city screen must then be finishing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(list.getAdapter().getView(i, null, list).findViewById(R.id.address_name))
					.equals(city)) {
				list.performItemClick(null, i, 0);
			}
		}
		assertTrue(cities.isFinishing());
	}

	@Test
	public void recentKeepsTodaysHeaderOverAnOlderPageAndAPullWaitsForTheLoad() throws Exception {
		// Formatting the current time gives item 0 a hot_time of today. The other 20 items have an
		// older one.
		String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		StringBuilder news = new StringBuilder("[");
		// 21 items is one more than a first page of 20, so exactly one item comes with the second
		// page.
		for (int i = 0; i < 21; i++) {
			news.append(i > 0 ? "," : "").append("{'id':").append(100001 + i)
					.append(",'channel':'热点','title':'t','digest':'d','source':'s',")
					.append("'datetime':'2012-03-15 19:00:00','hot_time':'")
					.append(i == 0 ? today : "2012-03-15 19:00:00").append("'}");
		}
		StubServer.set("news", news.append("]").toString());
		RecentActivity recent = showTab(startApp(), 0);
		final ListView list = ((PullToRefreshListView) recent.findViewById(R.id.recent_list))
				.getAdapterView();
		waitUntil(() -> ids(list).length == 20 && idle(list, R.id.load_more));
		// This tap starts the second page. The pull that follows comes while it is still loading.
		footer(list).performClick();
		// A pull while the next page loads leaves the list to that load.
		recent.pullToRefresh(0);
		waitUntil(() -> idle(list, R.id.load_more));
		settle();
		// The list holds 21 items, not 20, so the pull did not restart from the first page.
		assertEquals(21, ids(list).length);
		// The headers of today's item and of the older ones: 21 items and 2 headers.
		assertEquals(23, wrapped(list).getCount());
	}

	@Test
	public void newsWithoutACommentCountShowInRecentAndLocal() throws Exception {
		// Both items give comments_number as null, and each list must still show its one item.
		StubServer.set("news", "[{'id':100001,'channel':'热点','title':'t','digest':'d','source':'s',"
				+ "'datetime':'2012-03-15 19:00:00','hot_time':'2012-03-15 19:00:00',"
				+ "'comments_number':null},"
				+ "{'id':200001,'city':'北京','title':'t','digest':'d','source':'s',"
				+ "'datetime':'2012-03-15 19:00:00','comments_number':null}]");
		MainActivity main = startApp();
		final ListView recent = ((PullToRefreshListView) showTab(main, 0)
				.findViewById(R.id.recent_list)).getAdapterView();
		waitUntil(() -> ids(recent).length == 1);
		final ListView local = ((PullToRefreshListView) showTab(main, 1)
				.findViewById(R.id.local_list)).getAdapterView();
		waitUntil(() -> ids(local).length == 1 && ids(local)[0] == 200001L);
	}
}
