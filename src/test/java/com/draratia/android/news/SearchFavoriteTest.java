/*
 * Tests search from the Recent, Local and Guide tabs, its result paging and history, and saving,
 * opening and deleting favourites. Each test starts the app into the main field. open taps a
 * button and starts the screen it asked for, query types a term and submits it, and next checks
 * the next started intent by class name. show empties the queue of started intents after a tab's
 * first visit, so next only sees what the test itself causes. confirm taps the latest dialog's
 * positive button and runs the main looper so the deletion finishes before the lists are counted.
 */
package com.draratia.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draratia.android.news.activity.DiaryDetailActivity;
import com.draratia.android.news.activity.FavoriteActivity;
import com.draratia.android.news.activity.GuideActivity;
import com.draratia.android.news.activity.GuideDetailActivity;
import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.activity.NewsDetailActivity;
import com.draratia.android.news.activity.SearchActivity;
import com.draratia.android.news.activity.SearchResultActivity;
import com.draratia.android.news.adapter.DiaryAdapter;
import com.draratia.android.news.adapter.DiaryResultAdapter;
import com.draratia.android.news.adapter.EmptyAdapter;
import com.draratia.android.news.data.HistoryItemInfo;
import com.draratia.android.news.data.NewsItem;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Search from the Recent, Local and Guide tabs with its history and results, and the favourites
 * that a detail saves.
 */
public class SearchFavoriteTest extends AppTestBase {
	/**
	 * show reads this field, so each test sets it first.
	 */
	private MainActivity main;

	@Test
	public void recentSearchPagesResultsAndOpensTheLastOne() throws Exception {
		main = startApp();
		SearchResultActivity result = query(open(tab(main, 0), R.id.search), "记者");
		ListView list = result.findViewById(R.id.result_listview);
		ListAdapter results = list.getAdapter();
		// The stand-in's 25 national items with the word, newest first: 20, then a load-more row.
		waitUntil(() -> results.getCount() == 21);
		assertEquals(100001L, results.getItemId(0));
		// Row 20 is the load-more row. The next page brings the count to 25 results plus that row,
		// 26 in all.
		click(list, 20);
		waitUntil(() -> results.getCount() == 26);
		assertEquals(100025L, results.getItemId(24));
		// The next page is empty: the load-more row goes and the last result opens its detail.
		click(list, 25);
		// Once the empty page arrives the load-more row goes, leaving exactly the 25 results.
		waitUntil(() -> results.getCount() == 25);
		click(list, 24);
		Intent detail = next(NewsDetailActivity.class);
		assertEquals(100025L, detail.getLongExtra("id", 0));
		assertEquals("search_recent", detail.getStringExtra("detail_launcher_key"));
		// The id list handed on holds all 25 results.
		assertEquals(25, detail.getLongArrayExtra("id_list").length);
	}

	@Test
	public void localSearchKeepsToTheCityAndItsOwnHistory() throws Exception {
		main = startApp();
		// The tab is opened with show because Local's first visit opens a city list.
		SearchResultActivity result = query(open(show(1), R.id.search), "房价");
		ListAdapter results = ((ListView) result.findViewById(R.id.result_listview)).getAdapter();
		// Only 北京's two local items, not the national ones with the word.
		waitUntil(() -> results.getCount() == 3);
		assertEquals(200001L, results.getItemId(0));
		assertEquals(200002L, results.getItemId(1));
		// Recent's history is empty. Local's holds its one query plus the clear-history row.
		assertEquals(0, history(open(tab(main, 0), R.id.search)).getAdapter().getCount());
		assertEquals(2, history(open(tab(main, 1), R.id.search)).getAdapter().getCount());
	}

	@Test
	public void diarySearchTakesASpaceKeepsHistoryAndRefusesAnEmptyQuery() throws Exception {
		main = startApp();
		SearchActivity search = open(show(2), R.id.search);
		((EditText) search.findViewById(R.id.search_edittext)).setText("");
		search.findViewById(R.id.searchButton).performClick();
		assertEquals(search.getString(R.string.error_can_not_be_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		SearchResultActivity result = query(search, "学区 房");
		ListView list = result.findViewById(R.id.result_listview);
		DiaryResultAdapter diaries = (DiaryResultAdapter) list.getAdapter();
		// Two rows are expected for the query with a space, and 400002 comes first.
		waitUntil(() -> diaries.getCount() == 2);
		assertEquals(400002L, diaries.getId(0));
		click(list, 0);
		Intent detail = next(DiaryDetailActivity.class);
		assertEquals(400002L, detail.getLongExtra("id", 0));
		assertEquals("search_diary", detail.getStringExtra("detail_launcher_key"));

		// The query is kept; a tap on it searches again, and the row after it clears the history.
		ListView history = history(search);
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("学区 房", ((HistoryItemInfo) history.getAdapter().getItem(0)).content);
		click(history, 0);
		assertEquals("学区 房", next(SearchResultActivity.class).getStringExtra("query"));
		click(history, 1);
		// Clearing the history asks for confirmation first.
		confirm();
		assertEquals(0, history.getAdapter().getCount());
	}

	@Test
	public void diarySearchShowsNoResultAndReportsAFailure() throws Exception {
		main = startApp();
		SearchActivity search = open(show(2), R.id.search);
		ListView list = query(search, "没有的词").findViewById(R.id.result_listview);
		// When nothing matches, an EmptyAdapter takes the adapter's place.
		waitUntil(() -> list.getAdapter() instanceof EmptyAdapter);
		assertEquals(search.getString(R.string.no_search_result), ShadowToast.getTextOfLatestToast());
		StubServer.set("diaries", "[0]"); // the stand-in fails on the bad diary
		query(search, "楼盘");
		waitUntil(() -> search.getString(R.string.error_load).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newsFavouriteShowsInItsListOpensAndIsDeleted() throws Exception {
		main = startApp();
		ListView recent = ((PullToRefreshListView) tab(main, 0).findViewById(R.id.recent_list)).getAdapterView();
		// The first item at position 1, after the header, shows the list has loaded.
		waitUntil(() -> recent.getAdapter().getItemId(1) == 100001L);
		recent.performItemClick(null, 1, 0);
		favourite(startNextActivity(), R.id.favorite_imageview, main.getString(R.string.info_success_favorite));

		FavoriteActivity favourites = open(tab(main, 0), R.id.favorite);
		ListView list = favourites.findViewById(R.id.recent_news_favorite_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(100001L, ((NewsItemInfo) list.getAdapter().getItem(0)).originId);
		click(list, 0);
		Intent detail = next(NewsDetailActivity.class);
		assertEquals(100001L, detail.getLongExtra("id", 0));
		assertEquals("favourite_recent", detail.getStringExtra("detail_launcher_key"));
		// Local's list keeps its own favourites.
		FavoriteActivity local = open(show(1), R.id.favorite);
		assertEquals(0, ((ListView) local.findViewById(R.id.recent_news_favorite_list)).getAdapter().getCount());

		// A long press on the first row asks to delete it, and confirm answers yes.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void guideFavouritesFollowTheSubTab() throws Exception {
		main = startApp();
		GuideActivity guide = show(2);
		ListView diaries = ((PullToRefreshListView) guide.findViewById(R.id.diary_list)).getAdapterView();
		// More than two rows means the diary list has loaded, and position 1 is its first diary.
		waitUntil(() -> diaries.getCount() > 2);
		diaries.performItemClick(null, 1, 0);
		favourite(startNextActivity(), R.id.favorite_imageview, main.getString(R.string.info_success_favorite));
		// With the diary sub-tab active, the favourite screen shows the diary list.
		ListView list = open(guide, R.id.favorite).findViewById(R.id.diary_favorite_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(400001L, list.getAdapter().getItemId(0));
		click(list, 0);
		assertEquals(400001L, next(DiaryDetailActivity.class).getLongExtra("id", 0));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		assertEquals(0, list.getAdapter().getCount());

		// The 导购 sub-tab, tapped until its list has loaded.
		View guideTab = ((ViewGroup) guide.findViewById(R.id.uptab_gridview)).getChildAt(1);
		ListView guides = ((PullToRefreshListView) guide.findViewById(R.id.guide_list)).getAdapterView();
		waitUntil(() -> {
			// The tap is repeated on each check until the guide list has rows.
			guideTab.performClick();
			return ((HeaderViewListAdapter) guides.getAdapter()).getWrappedAdapter().getCount() > 0;
		});
		guides.performItemClick(null, 1, 0);
		// The guide detail uses another button id and a literal toast text.
		favourite(startNextActivity(), R.id.favourite, "收藏成功");
		list = open(guide, R.id.favorite).findViewById(R.id.guide_favorite_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(300001L, ((NewsItem) list.getAdapter().getItem(0)).id);
		click(list, 0);
		Intent detail = next(GuideDetailActivity.class);
		assertEquals("favourite_house_guide", detail.getStringExtra("detail_launcher_key"));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void localAndDiarySearchTakeACityWithASpace() throws Exception {
		// The guide city is chosen apart from the local city, so Hong Kong is picked once for each
		// tab.
		RecentLocalCityTest.storeHongKong();
		main = startApp();
		showTab(main, 1);
		RecentLocalCityTest.pick(startNextActivity(), "Hong Kong");
		ListAdapter results = ((ListView) query(open(tab(main, 1), R.id.search), "房价")
				.findViewById(R.id.result_listview)).getAdapter();
		waitUntil(() -> results.getCount() > 0 && results.getItemId(0) == 200901L);
		showTab(main, 2);
		RecentLocalCityTest.pick(startNextActivity(), "Hong Kong");
		ListView list = query(open(tab(main, 2), R.id.search), "房价").findViewById(R.id.result_listview);
		waitUntil(() -> list.getAdapter() instanceof DiaryResultAdapter
				&& ((DiaryResultAdapter) list.getAdapter()).getId(0) == 400901L);
	}

	/** Shows tab i as a tap on the tab host does, and drops what its first start opened. */
	private <T extends Activity> T show(int i) {
		T tab = showTab(main, i);
		// Each call removes one queued intent, so the empty loop runs until none is left.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		return tab;
	}

	/** Taps the button and starts the screen it asks for. */
	private <T extends Activity> T open(Activity activity, int button) throws Exception {
		activity.findViewById(button).performClick();
		return startNextActivity();
	}

	private SearchResultActivity query(SearchActivity search, String query) throws Exception {
		((EditText) search.findViewById(R.id.search_edittext)).setText(query);
		search.findViewById(R.id.searchButton).performClick();
		return startNextActivity();
	}

	private static ListView history(SearchActivity search) {
		return search.findViewById(R.id.searchListView);
	}

	/** Taps the favourite button of a detail once its item has loaded. */
	private static void favourite(Activity detail, int button, String toast) throws Exception {
		// Clearing toasts first keeps an older success toast from ending the wait early. The tap
		// is repeated until the item has loaded and the save succeeds.
		ShadowToast.reset();
		waitUntil(() -> {
			detail.findViewById(button).performClick();
			return toast.equals(ShadowToast.getTextOfLatestToast());
		});
		// Finishing the detail puts the tab back in front before the favourites are opened.
		detail.finish();
	}

	private static void click(ListView list, int position) {
		// The click passes the adapter's own id for that position.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the confirmed deletion finish before the list is counted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next(Class<?> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void diaryFavouriteShowsItsDigestWordByWord() throws Exception {
		// The digest has spaces between its words, and the favourite row must show it with those
		// spaces kept.
		StubServer.set("diaries", "[{'id':400001,'city':'北京','title':'看房','digest':'三室 两厅 南北通透',"
				+ "'body':'今天看了三室两厅。','date':'2012-03-15 20:00:00'}]");
		main = startApp();
		GuideActivity guide = show(2);
		ListView diaries = ((PullToRefreshListView) guide.findViewById(R.id.diary_list)).getAdapterView();
		waitUntil(() -> ((DiaryAdapter) ((HeaderViewListAdapter) diaries.getAdapter()).getWrappedAdapter()).getListCount() == 1);
		diaries.performItemClick(null, 1, 0);
		favourite(startNextActivity(), R.id.favorite_imageview, main.getString(R.string.info_success_favorite));
		ListView list = open(guide, R.id.favorite).findViewById(R.id.diary_favorite_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("三室 两厅 南北通透", text(row.findViewById(R.id.recent_digest)));
	}
}
