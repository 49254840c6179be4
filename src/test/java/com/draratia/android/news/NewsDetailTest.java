/*
 * Checks the news detail screen reached from the Recent tab: the title and body, swiping between
 * items, the favourite flag, digs and buries, the ids handed to the detail, and the picture cache.
 * Each test starts the app through startRecent, which stores the Recent activity in a field. click
 * then taps that item's row and starts the activity the tap asked for. The Offline shadow replaces
 * CloseableHttpClient.execute, so a single static flag can fail every request the app makes while
 * a test runs. The page, title and picture helpers all find the gallery child whose translationX
 * is zero, so they always read the page currently shown.
 */
package com.draratia.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.activity.NewsDetailActivity;
import com.draratia.android.news.activity.RecentActivity;
import com.draratia.android.news.adapter.NewsAdapter;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;
import com.draratia.android.news.view.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubserver.StubServer;

/**
 * Issue [D]: the news detail opened from Recent, with the id hand-over, votes and the picture
 * cache. Offline.down cuts the app's HTTP requests, as a lost network does.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "org.apache.http.impl.client", shadows = NewsDetailTest.Offline.class)
public class NewsDetailTest extends AppTestBase {

	@Implements(value = CloseableHttpClient.class, isInAndroidSdk = false)
	public static class Offline {
		/**
		 * This field is static because Robolectric creates one shadow per client object and the
		 * flag must reach all of them. It is volatile so that a change made on the test thread is
		 * seen by request threads.
		 */
		static volatile boolean down;
		@RealObject
		CloseableHttpClient real;

		@Implementation
		protected CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
			// With the flag set, the request fails before it is sent, so the app takes the same
			// error path it takes when the network is lost.
			if (down) {
				throw new ConnectException("network down");
			}
			// The @Direct reflector calls the real execute. Calling real.execute directly would go
			// back through this shadow and recurse.
			return reflector(Client.class, real).execute(request);
		}

		@ForType(CloseableHttpClient.class)
		interface Client {
			@Direct
			CloseableHttpResponse execute(HttpUriRequest request) throws IOException;
		}
	}

	/**
	 * startRecent sets this field, and adapter, list and click all read it, so startRecent must
	 * run first.
	 */
	private RecentActivity recent;

	@Test
	public void openSwipeFavouriteAndVote() throws Exception {
		NewsDetailActivity detail = open(100001);
		// The title only matches once the item has loaded, so the test waits for it instead of
		// reading it at once.
		waitUntil(() -> title(detail).equals("北京房价三月环比回落"));
		// Child 1 of the body holds the text. Child 0 holds the picture, which the picture helper
		// reads.
		View body = ((ViewGroup) page(detail).findViewById(R.id.body)).getChildAt(1);
		assertTrue(text(body).startsWith("北京房价三月环比回落。\n\n记者"));
		// A horizontal drag over the page turns to the next item.
		View page = page(detail);
		// The drag goes down at x 300, moves to 280 and then to 20, and lifts at 20, a 280-pixel
		// drag to the left. The title that follows shows it turned to the next item.
		touch(page, MotionEvent.ACTION_DOWN, 300);
		touch(page, MotionEvent.ACTION_MOVE, 280);
		touch(page, MotionEvent.ACTION_MOVE, 20);
		touch(page, MotionEvent.ACTION_UP, 20);
		waitUntil(() -> title(detail).equals("限购政策下的楼市观察"));

		// The favourite button belongs to the activity, not to the page. The stored flag is
		// checked on 100002, the item shown after the swipe.
		detail.findViewById(R.id.favorite_imageview).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new TableNews(app).getNewsItemInfoById(100002).isFavorite);

		// The dig is sent over the network, so the test waits for its toast, and the count shown
		// goes from nothing to "1".
		page(detail).findViewById(R.id.dig_button).performClick();
		waitUntil(() -> "顶成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(page(detail).findViewById(R.id.dig_text)));
	}

	@Test
	public void detailAtTheListsEndTakesTheIdsHandedOn() throws Exception {
		startRecent();
		// The channel 土地 has a single item; one more reaches the server after the list loaded.
		((ViewGroup) recent.findViewById(R.id.uptab_gridview)).getChildAt(3).performClick();
		// When the first row's id is 100301, the 土地 channel's list has finished loading.
		waitUntil(() -> adapter().getItemId(0) == 100301);
		// The extra item is added to the served news only after the list has loaded, so the list
		// itself never shows a row for 100302.
		JSONArray news = stored("news");
		news.put(new JSONObject().put("id", 100302).put("channel", "土地").put("title", "工业用地供应增加").put("digest", "工业用地")
				.put("body", "<p>工业用地供应增加。</p>").put("datetime", "2012-03-14 10:00:00")
				.put("source", "新华网").put("ori_url", "http://news.example.com/100302.html")
				.put("site_url", "http://news.example.com/"));
		StubServer.set("news", news.toString());

		NewsDetailActivity detail = click(100301);
		View next = detail.findViewById(R.id.detail_next);
		// The test waits for the next button to become enabled instead of tapping it at once.
		waitUntil(next::isEnabled);
		next.performClick();
		waitShown(() -> title(detail).equals("工业用地供应增加"));
	}

	@Test
	public void failedVoteCanBeRetriedAndStoredVotesHold() throws Exception {
		startRecent();
		// 100002 was dug before; its body is not stored, so its page loads it from the server.
		new TableNews(app).setDugById(100002, 1);
		NewsDetailActivity detail = click(100001);
		// A bury count of "3" shows the item's data is in before any vote is sent.
		waitUntil(() -> text(page(detail).findViewById(R.id.bury_text)).equals("3"));

		// With the network cut, the bury fails with a toast. The second tap, back online, must
		// succeed and raise the count from 3 to 4, so the failed attempt neither counted locally
		// nor blocked a retry.
		Offline.down = true;
		page(detail).findViewById(R.id.bury_button).performClick();
		waitUntil(() -> "踩失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		Offline.down = false;
		page(detail).findViewById(R.id.bury_button).performClick();
		waitUntil(() -> "踩成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("4", text(page(detail).findViewById(R.id.bury_text)));

		detail.findViewById(R.id.detail_next).performClick();
		waitUntil(() -> title(detail).equals("限购政策下的楼市观察"));
		// 100002 was marked dug in the table, so this tap is refused at once with a toast and no
		// wait.
		page(detail).findViewById(R.id.dig_button).performClick();
		assertEquals("您已经顶过了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureIsCachedAndShownWithoutNetwork() throws Exception {
		// The storage must report itself mounted for the picture to be written under
		// FILE_FOLDER_PATH.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cached file is named after the item id. Deleting it first makes the first open
		// download the picture.
		File cached = new File(GraphManager.FILE_FOLDER_PATH, "100001_detail.png");
		cached.delete();
		NewsDetailActivity detail = open(100001);
		waitUntil(() -> picture(detail).getVisibility() == View.VISIBLE);
		assertTrue(cached.exists());
		detail.finish();

		// The second open runs offline, so a visible picture can only have come from the cached
		// file.
		Offline.down = true;
		NewsDetailActivity again = click(100001);
		waitShown(() -> picture(again).getVisibility() == View.VISIBLE);
		// The network is restored before the tap so later steps are not cut off.
		Offline.down = false;
		// A tap on the picture opens it whole.
		picture(again).performClick();
		assertEquals("com.draratia.android.news.activity.SingleImageActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
	private NewsDetailActivity open(long id) throws Exception {
		startRecent();
		return click(id);
	}

	private void startRecent() throws Exception {
		// The flag is static, so it is cleared here in case an earlier test left it set and it
		// would cut this load.
		Offline.down = false;
		MainActivity main = startApp();
		recent = tab(main, 0);
		// An id above zero at index 0 means the first page has loaded.
		waitUntil(() -> adapter().getItemId(0) > 0);
	}

	private NewsAdapter adapter() {
		// The list wraps the adapter in a HeaderViewListAdapter because of its pull-to-refresh
		// header, so this unwraps it to reach the NewsAdapter.
		return (NewsAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private ListView list() {
		return ((PullToRefreshListView) recent.findViewById(R.id.recent_list)).getAdapterView();
	}

	/** Taps the row of the item, as the user does, and starts the detail it asks for. */
	private NewsDetailActivity click(long id) throws Exception {
		// List position 0 is the header, so position p is adapter row p - 1.
		// getVirtualViewItemIndex turns that row into an item index, and rows that are not enabled
		// are skipped. For example, p = 1 looks at adapter row 0.
		for (int p = 1; p < list().getCount(); p++) {
			int index = adapter().getVirtualViewItemIndex(p - 1);
			if (adapter().isEnabled(p - 1) && adapter().getItemId(index) == id) {
				list().performItemClick(null, p, id);
				return startNextActivity();
			}
		}
		throw new AssertionError("no row for " + id);
	}

	/** The page the gallery shows: the one not shifted aside. */
	private static View page(NewsDetailActivity detail) {
		ViewGroup gallery = detail.findViewById(R.id.gallery_layout);
		for (int i = 0; i < gallery.getChildCount(); i++) {
			// The page on screen is the only one not shifted aside. Its neighbours have a
			// translationX other than zero.
			if (gallery.getChildAt(i).getTranslationX() == 0) {
				return gallery.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	private static String title(NewsDetailActivity detail) {
		return text(page(detail).findViewById(R.id.title));
	}

	private static View picture(NewsDetailActivity detail) {
		return ((ViewGroup) page(detail).findViewById(R.id.body)).getChildAt(0);
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// The event's down time and event time are both now, y stays at 200 and the meta state is
		// 0, so only x and the action change between calls.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 200, 0));
	}

	@Test
	public void aNeighbourLoadedFirstIsNotTakenForTheShownItem() throws Exception {
		startRecent();
		// 100003's body is stored; the network goes before 100002, the one opened, is fetched.
		TableNews news = new TableNews(app);
		// The stored record of 100003 is read back and saved with a body, so its page can load
		// without the network.
		NewsItemInfo next = news.getNewsItemInfoById(100003);
		next.body = "二手房成交量止跌回升。";
		news.insertDetail(next);
		// With the network cut, 100002, the item opened, cannot load, while its neighbour at
		// gallery child 2 loads from the table.
		Offline.down = true;
		NewsDetailActivity detail = click(100002);
		ViewGroup gallery = detail.findViewById(R.id.gallery_layout);
		waitShown(() -> text(gallery.getChildAt(2).findViewById(R.id.title)).equals("二手房成交量止跌回升"));
		detail.findViewById(R.id.favorite_imageview).performClick();
		// The favourite must go to the shown item 100002, so 100003's stored flag stays 0.
		assertEquals(0, news.getNewsItemInfoById(100003).isFavorite);
	}
}
