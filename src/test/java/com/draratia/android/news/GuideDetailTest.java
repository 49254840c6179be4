/*
 * Exercises the Guide tab and the two detail screens it opens, one for diaries and one for guides.
 * Between steps the tests rewrite the server's JSON with StubServer.set. Each test reaches the tab
 * through openGuide, which also consumes the city-list intent that the first visit starts. It then
 * switches the tab's channels through the row of up tabs and opens a row with startNextActivity.
 * The guide detail holds a ring of three views, read through body and pictures; which child is on
 * screen changes as the user moves between guides. Pages and pictures persist in the article and
 * news databases and in the picture folder, and several tests seed or inspect these directly.
 */
package com.draratia.android.news;

import static com.draratia.android.news.RecentLocalCityTest.comeBack;
import static com.draratia.android.news.RecentLocalCityTest.footer;
import static com.draratia.android.news.RecentLocalCityTest.idle;
import static com.draratia.android.news.RecentLocalCityTest.pick;
import static com.draratia.android.news.RecentLocalCityTest.wrapped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.news.activity.DiaryDetailActivity;
import com.draratia.android.news.activity.GuideActivity;
import com.draratia.android.news.activity.GuideDetailActivity;
import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.adapter.DiaryAdapter;
import com.draratia.android.news.data.DiaryItemInfo;
import com.draratia.android.news.data.LoadDiaryIdManager;
import com.draratia.android.news.db.ArticleDBManager;
import com.draratia.android.news.db.NewsDBManager;
import com.draratia.android.news.view.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue [C]: the Guide tab, the diary detail and the guide detail. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideDetailTest extends AppTestBase {
	/**
	 * Ten groups of three characters joined by single spaces: 39 characters, or 30 once the spaces
	 * are removed.
	 */
	private static final String DIGEST = "一二三 一二三 一二三 一二三 一二三 一二三 一二三 一二三 一二三 一二三";
	private static final String PICTURE = "http://www.newsapp.example/images/guide_gray.png";

	@Test
	public void aGuideCityWithoutGuidesFallsBackToItsDiaries() throws Exception {
		MainActivity main = startApp();
		GuideActivity guide = openGuide(main);
		final DiaryAdapter diaries = (DiaryAdapter) wrapped(((PullToRefreshListView) guide
				.findViewById(R.id.diary_list)).getAdapterView());
		// The tab shows the diary list first, 20 rows a page; upTab child 1 switches to the guide
		// channel, whose list holds 3 guides.
		waitUntil(() -> diaries.getListCount() == 20);
		View upTab = guide.findViewById(R.id.uptab_gridview);
		((ViewGroup) upTab).getChildAt(1).performClick();
		waitUntil(() -> wrapped(((PullToRefreshListView) guide.findViewById(R.id.guide_list))
				.getAdapterView()).getCount() == 3);
		// The city is changed through the city picker. Back on the tab, the same adapter now holds
		// the new city's two diaries, and because that city has no guides the channel tabs are
		// hidden while the diary list stays shown.
		guide.findViewById(R.id.change_city_button).performClick();
		pick(startNextActivity(), "上海");
		comeBack(main);
		waitUntil(() -> diaries.getListCount() == 2 && diaries.getId(0) == 400101L);
		assertEquals(View.GONE, upTab.getVisibility());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.diary_list).getVisibility());
	}

	@Test
	public void diaryListPagesAndTheDetailFavouritesAndSwipes() throws Exception {
		GuideActivity guide = openGuide();
		ListView list = ((PullToRefreshListView) guide.findViewById(R.id.diary_list))
				.getAdapterView();
		final DiaryAdapter diaries = (DiaryAdapter) wrapped(list);
		waitUntil(() -> diaries.getListCount() == 20 && idle(list, R.id.load_more_tv));
		assertEquals(400001L, diaries.getId(0));
		// The load-more row is the last row; a short page ends the list.
		list.performItemClick(null, diaries.getCount(), 0);
		// After the second page adds five diaries, getCount must equal getListCount, which the
		// test takes as the list having ended.
		waitUntil(() -> diaries.getListCount() == 25 && diaries.getCount() == 25);
		assertEquals(400025L, diaries.getId(24));

		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(app).peekNextStartedActivity();
		// Row 1 is the first diary. The intent carries its id and the ids of all 25 loaded
		// diaries, the list the detail pages through.
		assertEquals(400001L, intent.getLongExtra("id", 0));
		assertEquals(25, intent.getLongArrayExtra("id_list").length);
		final DiaryDetailActivity detail = startNextActivity();
		waitUntil(() -> text(detail.findViewById(R.id.body)).contains("今天去看了北京的一个楼盘"));
		// The page being loaded was registered as a diary.
		assertFalse(LoadDiaryIdManager.getManager().addId(400001));
		detail.findViewById(R.id.favorite_imageview).performClick();
		// Favouriting sets favorite to 1 on the diary's row in the article database and confirms
		// with a toast.
		assertEquals(1, new ArticleDBManager(app).getDiaryItemById(400001).favorite);
		assertEquals(app.getString(R.string.info_success_favorite),
				ShadowToast.getTextOfLatestToast());

		// On the first diary, previous starts disabled. Moving to 400002 enables previous and
		// marks that diary read in the database.
		assertFalse(detail.findViewById(R.id.detail_previous).isEnabled());
		detail.findViewById(R.id.detail_next).performClick();
		assertTrue(detail.findViewById(R.id.detail_previous).isEnabled());
		waitUntil(() -> new ArticleDBManager(app).getDiaryItemById(400002).unread == 0);
	}

	@Test
	public void guideTabPagesToTheEndOfItsList() throws Exception {
		// 45 more guides of 北京, newer than the store's; the newest has a digest with spaces.
		storeMoreGuides(45, DIGEST);
		GuideActivity guide = openGuide();
		ListView list = ((PullToRefreshListView) guide.findViewById(R.id.guide_list))
				.getAdapterView();
		// The row is built directly from the adapter with getView, so the check does not depend on
		// what the list has laid out.
		final ListAdapter adapter = wrapped(list);
		ViewGroup upTab = (ViewGroup) guide.findViewById(R.id.uptab_gridview);
		upTab.getChildAt(1).performClick();
		waitUntil(() -> adapter.getCount() == 20 && idle(list, R.id.load_more));
		View row = adapter.getView(0, null, list);
		// Shorter than the cut once its spaces are gone: shown whole.
		assertEquals(DIGEST, text(row.findViewById(R.id.digest_up)));

		// Each load more takes the next page: 20, 40, then the last 8 (45 + the store's 3).
		View footer = footer(list);
		footer.performClick();
		waitUntil(() -> adapter.getCount() == 40 && idle(list, R.id.load_more));
		// storeMoreGuides gives guide i the id 310000 + i, newest first, so row 39 is 310039; the
		// 48th row is the oldest guide already stored, 300003.
		assertEquals(310039L, adapter.getItemId(39));
		assertEquals(View.VISIBLE, footer.findViewById(R.id.load_more).getVisibility());
		footer.performClick();
		waitUntil(() -> adapter.getCount() == 48);
		assertEquals(300003L, adapter.getItemId(47));
		assertEquals(View.GONE, footer.findViewById(R.id.load_more).getVisibility());

		// upTab child 2 is the discount channel, which has its own list of two items.
		upTab.getChildAt(2).performClick();
		final ListAdapter discounts = wrapped(((PullToRefreshListView) guide
				.findViewById(R.id.discount_list)).getAdapterView());
		waitUntil(() -> discounts.getCount() == 2);
		assertEquals(300101L, discounts.getItemId(0));
	}

	@Test
	public void guideDetailPagesFromItsCacheRefreshesAndSizesTheShownPage() throws Exception {
		// The device has its SD card, where the app keeps the pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final GuideDetailActivity detail = openGuideDetail(false);
		final ViewGroup ring = (ViewGroup) detail.findViewById(R.id.center_view);
		// Page 1 of 2; its picture is downloaded and kept.
		waitShown(() -> body(ring, 0).contains("第一页"));
		// The ring's child 0 shows its page counter as page/total.
		assertEquals("1/2", text(ring.getChildAt(0).findViewById(R.id.page_content)));
		assertTrue(drawsText(ring));
		// Waits until GraphManager has kept the picture of guide 300001; the later view of page 1
		// from the cache relies on it.
		waitUntil(() -> new GraphManager().getGuideDetailPic(PICTURE, 300001) != null);
		settle();
		ring.getChildAt(0).findViewById(R.id.inner_next_page).performClick();
		waitShown(() -> body(ring, 0).contains("第二页"));
		assertEquals("2/2", text(ring.getChildAt(0).findViewById(R.id.page_content)));
		assertTrue(drawsText(ring));

		// Page 1 again comes from the cache, with its picture; a refresh takes the server's new
		// page 1, which the cache then keeps in place of the old one.
		setFirstPage("<p>新的第一页</p>");
		ring.getChildAt(0).findViewById(R.id.inner_pre_page).performClick();
		waitShown(() -> body(ring, 0).contains("第一页"));
		assertFalse(body(ring, 0).contains("新的"));
		// The cached page 1 still shows its picture as a bitmap span.
		assertTrue(hasPicture(ring, 0));
		detail.findViewById(R.id.refresh).performClick();
		waitShown(() -> body(ring, 0).contains("新的第一页"));
		ring.getChildAt(0).findViewById(R.id.inner_next_page).performClick();
		waitShown(() -> body(ring, 0).contains("第二页"));
		ring.getChildAt(0).findViewById(R.id.inner_pre_page).performClick();
		waitShown(() -> body(ring, 0).contains("新的第一页"));
		// The stored body is each page followed by PAGE_SIGN, the last page included.
		String sign = GuideDetailActivity.PAGE_SIGN;
		assertEquals("<p>新的第一页</p>" + sign + "<p>第二页：周边配套齐全，均价每平方米三万元。</p>" + sign,
				new NewsDBManager(app).getNewsItemById(300001).body);

		// The next guide is shown by the ring's next view while the one after it loads behind;
		// the font size changes the shown one.
		detail.findViewById(R.id.next_page).performClick();
		waitShown(() -> body(ring, 2).contains("运河湾"));
		assertTrue(body(ring, 1).contains("书香苑"));
		settle();
		// Font dialog item 2 is expected to give 21sp; applyDimension converts that with the
		// display metrics into the pixels that getTextSize reports.
		shadowOf(detail).clickMenuItem(R.id.adjust_font);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21,
				detail.getResources().getDisplayMetrics());
		assertEquals(large, ((TextView) ring.getChildAt(1).findViewById(R.id.body)).getTextSize(),
				0.01f);
	}

	@Test
	public void aFailedGuideLoadLeavesTheDetailUsable() throws Exception {
		// The server's guides are emptied after the list has loaded. Opening a guide then shows
		// the load-error dialog and hides the page's progress bar, and favouriting still works and
		// is stored in the news database.
		final GuideDetailActivity detail = openGuideDetail(true);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.error_load), shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ViewGroup ring = (ViewGroup) detail.findViewById(R.id.center_view);
		assertEquals(View.GONE, ring.getChildAt(0).findViewById(R.id.progress_bar).getVisibility());
		detail.findViewById(R.id.favourite).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new NewsDBManager(app).getIsFavorite(300001));
	}

	// ---------------------------------------------------------------- helpers

	private GuideActivity openGuide() {
		return openGuide(startApp());
	}

	/** Selects the Guide tab; its first visit also opens the city list. */
	private GuideActivity openGuide(MainActivity main) {
		GuideActivity guide = showTab(main, 2);
		// getNextStartedActivity consumes the city-list intent (flag 1), so a later
		// startNextActivity gets the intent the test itself causes.
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("flag", -1));
		return guide;
	}

	/**
	 * Opens the first 导购 guide (300001, before 300002 and 300003) from the Guide tab; failing:
	 * the server has lost the guides once the list is shown.
	 */
	private GuideDetailActivity openGuideDetail(boolean failing) throws Exception {
		GuideActivity guide = openGuide();
		((ViewGroup) guide.findViewById(R.id.uptab_gridview)).getChildAt(1).performClick();
		ListView list = ((PullToRefreshListView) guide.findViewById(R.id.guide_list))
				.getAdapterView();
		waitUntil(() -> wrapped(list).getCount() == 3);
		if (failing) {
			// Emptying the guides only once the list holds its three rows means the list loads,
			// but the detail's own fetch finds nothing.
			StubServer.set("guides", "[]");
		}
		// Position 1 is the first row below the list's header.
		list.performItemClick(null, 1, 0);
		return startNextActivity();
	}
	private static void setFirstPage(String page) throws Exception {
		JSONArray guides = stored("guides");
		guides.getJSONObject(0).getJSONArray("pages").put(0, page);
		StubServer.set("guides", guides.toString());
	}

	/** The body text of view i of the guide detail's ring of three. */
	private static String body(ViewGroup ring, int i) {
		View body = ring.getChildAt(i).findViewById(R.id.body);
		// Returns an empty string when that ring view has no body yet, so a wait can poll before
		// the page is inflated.
		return body == null ? "" : text(body);
	}

	/** Whether view, drawn as the screen shows it, has dark pixels: text on its white page. */
	private static boolean drawsText(View view) {
		// Relies on the native graphics mode set on the class, so drawing produces real pixels; a
		// pixel whose red channel is below 128 counts as dark. A view not laid out yet has zero
		// width, which createBitmap rejects.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] pixels = new int[view.getWidth() * view.getHeight()];
		bitmap.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
		return Arrays.stream(pixels).anyMatch(pixel -> Color.red(pixel) < 128);
	}

	private static boolean hasPicture(ViewGroup ring, int i) {
		CharSequence text = ((TextView) ring.getChildAt(i).findViewById(R.id.body)).getText();
		// A span counts only when its drawable is a BitmapDrawable.
		for (ImageSpan span : ((Spanned) text).getSpans(0, text.length(), ImageSpan.class)) {
			if (span.getDrawable() instanceof BitmapDrawable) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aLongGuideDigestIsCutWithItsSpaces() throws Exception {
		// A single guide whose digest is two copies of DIGEST joined by a space, 79 characters in
		// all.
		StubServer.set("guides", "[{'id':300901,'city':'北京','channel':'导购','title':'导购','pages':['<p>1</p>'],"
				+ "'datetime':'2012-03-16 20:00:00','digest':'" + DIGEST + " " + DIGEST + "'}]");
		GuideActivity guide = openGuide();
		ListView list = ((PullToRefreshListView) guide.findViewById(R.id.guide_list)).getAdapterView();
		((ViewGroup) guide.findViewById(R.id.uptab_gridview)).getChildAt(1).performClick();
		waitUntil(() -> wrapped(list).getCount() == 1);
		View row = wrapped(list).getView(0, null, list);
		// The expected digest is the first 33 characters with their spaces kept: eight groups of
		// four (three characters and a space) plus one more character, followed by an ellipsis.
		assertEquals(DIGEST.substring(0, 33) + "...", text(row.findViewById(R.id.digest_up)));
	}

	@Test
	public void aDiaryLoadedBeforeTheShownOneIsNotTakenForIt() throws Exception {
		ListView list = ((PullToRefreshListView) openGuide().findViewById(R.id.diary_list))
				.getAdapterView();
		waitUntil(() -> ((DiaryAdapter) wrapped(list)).getListCount() == 20);
		// 400003's body is stored; the server has lost 400002, the one opened.
		ArticleDBManager db = new ArticleDBManager(app);
		DiaryItemInfo next = db.getDiaryItemById(400003);
		next.body = "第三篇日记";
		db.insertDetail(next, 400003);
		JSONArray diaries = stored("diaries");
		diaries.remove(1);
		StubServer.set("diaries", diaries.toString());
		list.performItemClick(null, 2, 0);
		DiaryDetailActivity detail = startNextActivity();
		ViewGroup gallery = detail.findViewById(R.id.gallery_layout);
		// Gallery child 2 holds the diary after the opened one. The favourite click must act on
		// the opened diary, so 400003 stays unfavourited.
		waitShown(() -> text(gallery.getChildAt(2).findViewById(R.id.body)).equals("第三篇日记"));
		detail.findViewById(R.id.favorite_imageview).performClick();
		assertEquals(0, db.getDiaryItemById(400003).favorite);
	}

	@Test
	public void aGuidesPicturesShowOnceDownloadedAndALostOneIsNotFetchedOverAndOver()
			throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deletes any pictures already kept for 300003, so at the start only the picture saved
		// below is there.
		File kept = new File(GraphManager.FILE_FOLDER_PATH + 300003);
		for (File file : kept.exists() ? kept.listFiles() : new File[0]) {
			file.delete();
		}
		// 300003 shows three pictures: one kept already, one to download, one the server lacks.
		byte[] gray = Files.readAllBytes(Paths.get("stubs/data/images/guide_gray.png"));
		// Decodes the server's gray picture file and saves it as 300003's picture for PICTURE, so
		// that picture is found without a download.
		new GraphManager().saveGuideDetailPic(BitmapFactory.decodeByteArray(gray, 0, gray.length),
				PICTURE, 300003);
		JSONArray guides = stored("guides");
		guides.getJSONObject(2).getJSONArray("pages").put(0, "<p>运河湾</p><img src=\"" + PICTURE
				+ "\"/><img src=\"http://www.newsapp.example/images/pic_green.png\"/>"
				+ "<img src=\"http://www.newsapp.example/images/lost.png\"/>");
		StubServer.set("guides", guides.toString());
		ViewGroup ring = (ViewGroup) openGuideRow(openGuide(), 3).findViewById(R.id.center_view);
		// Two pictures are placed: the kept one and the downloaded one. The body view must be the
		// same object after settling, which shows the page was not rebuilt by another fetch.
		waitShown(() -> pictures(ring, 0) == 2);
		View body = ring.getChildAt(0).findViewById(R.id.body);
		settle();
		assertEquals(body, ring.getChildAt(0).findViewById(R.id.body));
	}

	@Test
	public void swipingOnFromTheLastGuideKeepsItShown() throws Exception {
		GuideActivity guide = openGuide();
		ViewGroup ring = (ViewGroup) openGuideRow(guide, 3).findViewById(R.id.center_view);
		waitShown(() -> body(ring, 0).contains("运河湾"));
		settle();
		View page = ring.getChildAt(0).findViewById(R.id.center_scroll_view);
		long now = SystemClock.uptimeMillis();
		// A leftward drag from x 400 to x 100 at y 300, one event every 10 ms, sent to the last
		// guide's scroll view.
		int[] xs = {400, 300, 150, 100};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			page.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, actions[i], xs[i], 300, 0));
		}
		settle();
		assertTrue(body(ring, 0).contains("运河湾"));

		// Its load more brought no new guide, so no more is asked for: a later one is not fetched.
		JSONArray guides = stored("guides");
		guides.put(new JSONObject().put("id", 300004).put("city", "北京").put("channel", "导购")
				.put("title", "导购4").put("pages", new JSONArray().put("<p>4</p>"))
				.put("datetime", "2012-03-15 07:00:00").put("digest", "d"));
		StubServer.set("guides", guides.toString());
		settle();
		assertEquals(3, wrapped(((PullToRefreshListView) guide.findViewById(R.id.guide_list))
				.getAdapterView()).getCount());
	}

	@Test
	public void anOfflineNeighbourWithoutItsBodyLeavesTheGuideOpen() throws Exception {
		GuideActivity guide = openGuide();
		GuideDetailActivity first = openGuideRow(guide, 1);
		// Waiting until child 1 shows 300002 lets the app keep that guide before the detail is
		// closed.
		waitShown(() -> body((ViewGroup) first.findViewById(R.id.center_view), 1).contains("书香苑"));
		first.finish();
		// 300002 is kept, the guide after it is not; then the network goes.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With no active network, opening row 2 shows 300002 from what was kept, and no error
		// dialog appears even though the guide after it cannot load.
		ViewGroup shown = (ViewGroup) openGuideRow(guide, 2).findViewById(R.id.center_view);
		waitShown(() -> body(shown, 0).contains("书香苑"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theGuideAfterTheListsEndShowsOnceMoreAreLoaded() throws Exception {
		// 25 more guides: the 20th of the list gets its next one after its detail opened.
		storeMoreGuides(25, "d");
		GuideActivity guide = openGuide();
		((ViewGroup) guide.findViewById(R.id.uptab_gridview)).getChildAt(1).performClick();
		ListView list = ((PullToRefreshListView) guide.findViewById(R.id.guide_list))
				.getAdapterView();
		waitUntil(() -> wrapped(list).getCount() == 20);
		// Position 20 is the 20th row. With 28 guides, newest first, that row is 310019; its next
		// guide, 310020, is on the list's second page, so next stays disabled until that page has
		// loaded.
		list.performItemClick(null, 20, 0);
		GuideDetailActivity detail = startNextActivity();
		ViewGroup ring = (ViewGroup) detail.findViewById(R.id.center_view);
		View next = detail.findViewById(R.id.next_page);
		waitShown(() -> body(ring, 0).contains("第19篇") && next.isEnabled());
		next.performClick();
		waitShown(() -> body(ring, 1).contains("第20篇"));
	}

	/**
	 * Serves count more 导购 guides of 北京, newer than the store's, the newest first; guide i has
	 * id 310000 + i and the page 第i篇, and only the newest has the given digest.
	 */
	private static void storeMoreGuides(int count, String newestDigest) throws Exception {
		JSONArray guides = stored("guides");
		for (int i = 0; i < count; i++) {
			// Minutes count down from 59 as i grows, so a smaller i is newer; count must stay at
			// most 60 for the times to remain valid.
			guides.put(new JSONObject().put("id", 310000 + i).put("city", "北京")
					.put("channel", "导购").put("title", "导购" + i)
					.put("pages", new JSONArray().put("<p>第" + i + "篇</p>"))
					.put("datetime", String.format("2012-03-16 20:%02d:00", 59 - i))
					.put("digest", i == 0 ? newestDigest : "d"));
		}
		StubServer.set("guides", guides.toString());
	}

	/** Opens row (1 to 3) of the 导购 guides of the Guide tab. */
	private GuideDetailActivity openGuideRow(GuideActivity guide, int row) throws Exception {
		((ViewGroup) guide.findViewById(R.id.uptab_gridview)).getChildAt(1).performClick();
		ListView list = ((PullToRefreshListView) guide.findViewById(R.id.guide_list))
				.getAdapterView();
		waitUntil(() -> wrapped(list).getCount() == 3);
		// Rows 1 to 3 are the positions below the list header.
		list.performItemClick(null, row, 0);
		return startNextActivity();
	}

	/** The pictures the body of view i of the ring shows, as the app places one it has. */
	private static int pictures(ViewGroup ring, int i) {
		CharSequence text = ((TextView) ring.getChildAt(i).findViewById(R.id.body)).getText();
		// Counts the image spans whose drawable bounds start at top 10.
		return (int) Arrays.stream(((Spanned) text).getSpans(0, text.length(), ImageSpan.class))
				.filter(span -> span.getDrawable().getBounds().top == 10).count();
	}
}
